/*
 * Robolectric tests that drive the photo editor through the Editing helpers and then read back
 * what the project store holds. Native graphics mode gives bitmaps real pixels, so the stored mask
 * can be sampled. One test checks that drawn points and the painted mask are kept in photo
 * coordinates. The other checks that preview speed and export length are stored and kept after a
 * reload.
 */
package brarinex.motionphotoeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Project;
import brarinex.motionphotoeffect.activity.EditActivity;
import brarinex.motionphotoeffect.activity.SetResolutionActivity;
import brarinex.motionphotoeffect.draw.Tools;

import java.util.List;

import static brarinex.motionphotoeffect.Editing.drag;
import static brarinex.motionphotoeffect.Editing.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectStoreTest {

    /**
     * Start and end coordinates are compared within half a pixel, since halving editor coordinates
     * yields floats.
     */
    private static void assertPoint(Point point, float x, float y, float xFim, float yFim, boolean fixed) {
        assertEquals(x, point.getX(), 0.5);
        assertEquals(y, point.getY(), 0.5);
        assertEquals(xFim, point.getXFim(), 0.5);
        assertEquals(yFim, point.getYFim(), 0.5);
        assertEquals(fixed, point.isFixed());
    }

    @Test
    public void drawnPointsAndThePaintedMaskAreStoredInPhotoCoordinates() throws Exception {
        // Runs each AsyncTask at once on the calling thread, so the store is written before
        // storedProject reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The 400x300 photo is edited at 800x600: the store holds half of each editor coordinate.
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMovimento);
        drag(editor, 200, 200, 300, 260, 5);
        tool(editor, R.id.btMovSequence);
        Editing.slide((SeekBar) editor.findViewById(R.id.seekTamanhoPincel), 100 - Tools.sequenceMin);
        // Traced from the checks: of the sequence drawn from x 100 to 380 at y 500, the arrows
        // from 200 to 300 and from 300 to 380 remain, halved, as indices 1 and 2. This is after
        // the one selected at 100,500 is deleted.
        drag(editor, 100, 500, 380, 500, 28);
        tool(editor, R.id.btEstabilizar);
        drag(editor, 600, 100, 600, 100, 1);
        tool(editor, R.id.btSelect);
        drag(editor, 100, 500, 100, 500, 1);
        editor.findViewById(R.id.btDelete).performClick();
        tool(editor, R.id.btMask);
        drag(editor, 600, 400, 600, 400, 1);

        Project project = Editing.storedProject();
        List<Point> points = project.getItems();
        assertEquals(4, points.size());
        assertPoint(points.get(0), 100, 100, 150, 130, false);
        assertPoint(points.get(1), 100, 250, 150, 250, false);
        assertPoint(points.get(2), 150, 250, 190, 250, false);
        // The stabilise tap at editor 600,100 becomes the fixed point 300,50, with start and end
        // equal.
        assertPoint(points.get(3), 300, 50, 300, 50, true);

        Bitmap mask = project.getBitmap();
        assertEquals(400, mask.getWidth());
        assertEquals(300, mask.getHeight());
        // The mask matches the 400x300 photo. The tap at editor 600,400 paints photo pixel
        // 300,200, while 50,50 stays clear.
        assertEquals(255, Color.alpha(mask.getPixel(300, 200)));
        assertEquals(0, Color.alpha(mask.getPixel(50, 50)));
    }

    @Test
    public void previewSpeedAndExportSettingsSurviveAReload() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        Editing.slide((SeekBar) editor.findViewById(R.id.seekTempoVelocidade), 3000);

        Intent intent = new Intent().putExtra(SetResolutionActivity.PROJECT_EXTRA, Editing.store().findProject(1));
        SetResolutionActivity export = Robolectric.buildActivity(SetResolutionActivity.class, intent).setup().get();
        Editing.slide((SeekBar) export.findViewById(R.id.seekTempoSave), 1000);

        Project stored = Editing.store().getProject(1);
        assertEquals(7000, stored.getTempo());
        assertEquals(9000, stored.getDuration());
        assertTrue(stored.reload(Editing.store()));
        assertEquals(7000, stored.getTempo());
    }
}
