/*
 * Robolectric tests of the photo editor screen, driven through the helpers in Editing. Each test
 * builds a fresh EditActivity, most load a photo by picking, sharing or loadImage, and then click
 * tool buttons and send touches given in editor-bitmap pixels. Results are read back from three
 * places: the bitmap the ZoomView shows, the layers held by the Anim singleton and the projects in
 * ProjectStore. Touches are preceded by tool(), because the last tool button clicked decides what
 * a touch does. Native graphics mode makes pixel reads on the shown bitmap and on the mask reflect
 * real drawing.
 */
package brarinex.motionphotoeffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.activity.EditActivity;
import brarinex.motionphotoeffect.activity.SetResolutionActivity;
import brarinex.motionphotoeffect.draw.Anim;
import brarinex.motionphotoeffect.draw.Tools;
import brarinex.motionphotoeffect.zoomview.ZoomView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static brarinex.motionphotoeffect.Editing.drag;
import static brarinex.motionphotoeffect.Editing.layers;
import static brarinex.motionphotoeffect.Editing.tool;
import static brarinex.motionphotoeffect.Editing.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    /**
     * Walks the whole pick-then-crop path. The chooser click must start an ACTION_PICK for result,
     * and the pick's answer must start UCropActivity with REQUEST_CROP. The editor shows
     * main_layout once the crop result comes back.
     */
    @Test
    public void aPickedAndCroppedPhotoOpensInTheEditor() throws Exception {
        EditActivity editor = Editing.editor();
        File photo = Editing.photo(1000, 500);

        editor.findViewById(R.id.chooseimg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the pick with the photo's file URI is what makes the editor launch the cropper
        // next.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Robolectric does not run the started crop activity, so the test writes the expected
        // output itself by copying the photo to the URI that UCrop was told to write.
        Files.copy(photo.toPath(), new File(output.getPath()).toPath());
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_layout).getVisibility());
        // The editor bitmap has its longer side at 800: 1000x500 scales by 0.8 to 800x400. The
        // stored project keeps the full 1000-pixel-wide source.
        Bitmap shown = Editing.shown(editor);
        assertEquals(800, shown.getWidth());
        assertEquals(400, shown.getHeight());
        assertEquals(1000, Editing.storedProject().getSourceBitmap().getWidth());
    }

    /**
     * An ACTION_SEND intent that carries the image as EXTRA_STREAM opens the editor directly, with
     * no pick or crop step.
     */
    @Test
    public void anImageSharedToTheAppOpensInTheEditor() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Editing.photo(300, 600)));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, send).setup().get();

        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_layout).getVisibility());
        // 300x600 is portrait, so its height is the side scaled to 800, a factor of 8/3, while the
        // stored project keeps width 300.
        assertEquals(800, Editing.shown(editor).getHeight());
        assertEquals(300, Editing.storedProject().getWidth());
        // It can be exported like any other photo.
        editor.findViewById(R.id.ic_save).performClick();
        assertEquals(SetResolutionActivity.class.getName(),
                shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * A file that does not decode as an image must give the load_image_fail toast and leave
     * main_layout hidden.
     */
    @Test
    public void aFileThatIsNoImageIsRefused() throws Exception {
        EditActivity editor = Editing.editor();
        File text = File.createTempFile("notes", ".txt", editor.getCacheDir());
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }

        editor.loadImage(Uri.fromFile(text));

        assertEquals(editor.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, editor.findViewById(R.id.main_layout).getVisibility());
        // No project with id 1 exists afterwards, so a failed load stores nothing.
        assertNull(Editing.store().findProject(1));
    }

    /**
     * Both loads run in one editor. Project ids count up from 1, so the second load is looked up
     * as project 2.
     */
    @Test
    public void aLargePhotoIsSampledDownAndARotatedOneTurnedUpright() throws Exception {
        EditActivity editor = Editing.editor();
        Bitmap large = Bitmap.createBitmap(2400, 2400, Bitmap.Config.ARGB_8888);
        large.eraseColor(Color.GRAY);
        File largeFile = File.createTempFile("large", ".png", editor.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(largeFile)) {
            large.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.loadImage(Uri.fromFile(largeFile));
        // The 2400-pixel square is stored 1200 wide, half its size, which is the sampling down the
        // test name refers to.
        assertEquals(1200, Editing.store().findProject(1).getWidth());

        File rotated = File.createTempFile("rotated", ".jpg", editor.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(rotated)) {
            BitmapFactory.decodeFile(Editing.photo(400, 200).getPath()).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF tag is written after the pixels, so the file still holds a 400x200 image and
        // only its orientation tag asks for a quarter turn. The stored 200x400 size shows that the
        // editor applied the turn.
        ExifInterface exif = new ExifInterface(rotated.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        editor.loadImage(Uri.fromFile(rotated));
        assertEquals(200, Editing.store().findProject(2).getWidth());
        assertEquals(400, Editing.store().findProject(2).getHeight());
    }

    @Test
    public void storagePermissionIsExplainedBeforeItIsAsked() {
        // Built without Editing.editor(), so no storage permission is granted and the editor has
        // to ask for it.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.read_write), shadowOf(dialog).getTitle().toString());
        assertEquals(editor.getString(R.string.permission_text), shadowOf(dialog).getMessage().toString());
        // Nothing has been requested before the dialog is confirmed, so the explanation comes
        // first.
        assertNull(shadowOf(editor).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that anything the click posted runs before request code 2 is
        // checked.
        Editing.settle();
        assertEquals(2, shadowOf(editor).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aMotionDragDrawsAnArrowFromDownToRelease() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMovimento);

        // Five moves lie between the down and the release, yet the test expects exactly one Point,
        // from the down position (200,200) to the release (300,260). A motion arrow is not fixed.
        drag(editor, 200, 200, 300, 260, 5);

        List<Point> points = layers();
        assertEquals(1, points.size());
        Point arrow = points.get(0);
        assertEquals(200, arrow.getX(), 0.5);
        assertEquals(200, arrow.getY(), 0.5);
        assertEquals(300, arrow.getXFim(), 0.5);
        assertEquals(260, arrow.getYFim(), 0.5);
        assertFalse(arrow.isFixed());
        // The arrow's line is drawn yellow over the photo.
        int middle = Editing.shown(editor).getPixel(250, 230);
        // (250,230) lies halfway between the start and the end, so it is on the arrow's line.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) > 200 && Color.blue(middle) < 60);
    }

    @Test
    public void aSequenceDragLaysAChainSpacedByTheSizeBar() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMovSequence);
        // The bar's progress is offset by Tools.sequenceMin, so progress 100 - sequenceMin sets a
        // spacing of 100 editor pixels.
        Editing.slide((SeekBar) editor.findViewById(R.id.seekTamanhoPincel), 100 - Tools.sequenceMin);

        // The finger travels 280 pixels in 28 steps of 10. Links start at 100, 200 and 300; the
        // first two end a full 100 further on, and the last is cut short at the release point 380,
        // which gives three points.
        drag(editor, 100, 300, 380, 300, 28);

        List<Point> chain = layers();
        assertEquals(3, chain.size());
        for (int i = 0; i < chain.size(); i++) {
            assertEquals(100 + 100 * i, chain.get(i).getX(), 0.5);
            assertEquals(i < 2 ? 200 + 100 * i : 380, chain.get(i).getXFim(), 0.5);
        }
    }

    @Test
    public void anAnchorIsAFixedPointShownInTheMagnifierWhileDown() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btEstabilizar);
        View magnifier = editor.findViewById(R.id.imageZoom);

        // While the finger is down the magnifier is visible and no point exists yet. The fixed
        // anchor is added on ACTION_UP, when the magnifier hides again.
        touch(editor, MotionEvent.ACTION_DOWN, 400, 100);
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        assertTrue(layers().isEmpty());
        touch(editor, MotionEvent.ACTION_UP, 400, 100);

        assertEquals(View.INVISIBLE, magnifier.getVisibility());
        assertEquals(1, layers().size());
        assertTrue(layers().get(0).isFixed());
        assertEquals(400, layers().get(0).getX(), 0.5);
    }

    @Test
    public void theMaskPaintsAtTheBrushSizeAndEraseRemovesIt() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMask);
        // The size bar is offset by 3, so progress 37 sets a brush of 40. One tap at (600,400)
        // must paint opaque 35 pixels to the right of the tap and leave 48 pixels to the right
        // clear.
        Editing.slide((SeekBar) editor.findViewById(R.id.seekTamanhoPincel), 40 - 3);
        ImageView brushPreview = (ImageView) editor.findViewById(R.id.imageDetalhesTools);
        // Choosing the mask tool shows a brush preview image and the mask size controls.
        assertNotNull(brushPreview.getDrawable());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.subToolTamMascara).getVisibility());

        touch(editor, MotionEvent.ACTION_DOWN, 600, 400);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imageZoom).getVisibility());
        touch(editor, MotionEvent.ACTION_UP, 600, 400);
        Bitmap mask = Tools.getMaskBitmap();
        assertTrue(Color.alpha(mask.getPixel(635, 400)) > 200);
        assertEquals(0, Color.alpha(mask.getPixel(648, 400)));

        tool(editor, R.id.btApagarMascara);
        // A one-step drag on the same spot with the erase tool clears the pixel at the centre of
        // the tap.
        drag(editor, 600, 400, 600, 400, 1);
        assertEquals(0, Color.alpha(Tools.getMaskBitmap().getPixel(600, 400)));
        // Each cut hands back the piece of mask that it takes away, a second one as the first.
        Tools tools = Tools.getInstance(editor);
        tools.eraseAt(200, 200, 1);
        tools.cutAt(100, 100, 1);
        // The bitmap returned by the last cutAt is checked at (200,200), the point it was given,
        // after an erase at that point and a cut at another.
        assertTrue(Color.alpha(tools.cutAt(200, 200, 1).getPixel(200, 200)) > 200);
    }

    @Test
    public void selectedPointsAreDeleted() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMovimento);
        // Three arrows, starting at (100,100), (500,400) and (600,100).
        drag(editor, 100, 100, 150, 100, 2);
        drag(editor, 500, 400, 550, 400, 2);
        drag(editor, 600, 100, 650, 100, 2);
        tool(editor, R.id.btSelect);
        View delete = editor.findViewById(R.id.btDelete);

        // A tap selects the point under the finger only.
        drag(editor, 502, 402, 502, 402, 1);
        // (502,402) is 2 pixels off the start of the middle arrow and still near enough to select
        // it.
        assertEquals(1, Anim.getInstance().getSelected().size());
        assertEquals(500, Anim.getInstance().getSelected().get(0).getX(), 0.5);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // A box selects what lies in it.
        drag(editor, 50, 50, 700, 150, 4);
        // The box from (50,50) to (700,150) holds the starts at (100,100) and (600,100). The count
        // is 2, not 3, so a box replaces the earlier tap selection rather than adding to it.
        assertEquals(2, Anim.getInstance().getSelected().size());

        // Deleting removes the two selected arrows, leaves the middle one and hides the delete
        // button again.
        delete.performClick();
        assertEquals(1, layers().size());
        assertEquals(500, layers().get(0).getX(), 0.5);
        assertEquals(View.INVISIBLE, delete.getVisibility());
    }

    @Test
    public void zoomPinchesAndPansAndTouchesLandOnThePixelUnderTheFinger() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        ZoomView view = Editing.zoomView(editor);
        tool(editor, R.id.btZoom);
        // cx and cy are the centre of the view in view coordinates.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 for the two fingers; the multi-pointer form of MotionEvent.obtain
        // needs them.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
        for (int step = 0; step <= 10; step++) {
            float half = 100 + step * 10;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - half;
            at[0].y = cy;
            at[1].x = cx + half;
            at[1].y = cy;
            // Step 0 sends POINTER_DOWN for pointer index 1, the index shifted into the action
            // bits, and the later steps are moves. The fingers spread from 200 to 400 pixels
            // apart, a factor of 2, and the test asks only for a zoom above 1.5.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(view.getZoomScale() > 1.5f);

        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, cx + 200, cy, 0));
        // before holds the bitmap pixel under the view's top-left corner. Mapping (0,0) through
        // the inverse image matrix again after the pan shows how far the image moved.
        float[] before = {0, 0};
        Editing.screenToBitmap(editor).mapPoints(before);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_MOVE, cx + 30, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, cx + 30, cy, 0));
        float[] after = {0, 0};
        Editing.screenToBitmap(editor).mapPoints(after);
        // A 30-pixel finger move to the right shifts the bitmap under the corner by 30/zoom view
        // pixels the other way. Multiplying the bitmap-pixel difference by width/800 turns it back
        // into view pixels, since at zoom 1 the 800-wide bitmap spans the view. At zoom 2, for
        // example, about -15 is expected.
        assertEquals(-30f / view.getZoomScale(), (after[0] - before[0]) * (view.getWidth() / 800f), 1f);

        tool(editor, R.id.btEstabilizar);
        float[] pixel = {cx, cy};
        // pixel is the bitmap point shown under the centre at this zoom and pan. The anchor tapped
        // there must land on it within half a pixel.
        Editing.screenToBitmap(editor).mapPoints(pixel);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, cx, cy, 0));
        assertEquals(pixel[0], layers().get(0).getX(), 0.5);
        assertEquals(pixel[1], layers().get(0).getY(), 0.5);
    }

    @Test
    public void previewLoopsTheMotionKeepsTheMaskStillAndStopsAgain() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMovimento);
        drag(editor, 300, 300, 360, 300, 3);
        tool(editor, R.id.btMask);
        // A one-step drag at (650,500) with the mask tool paints a spot that keeps that area
        // still.
        drag(editor, 650, 500, 650, 500, 1);

        editor.findViewById(R.id.ic_preview).performClick();
        // Progress 4000 gives a 6000 ms cycle, which is set on Anim and saved to the stored
        // project at once.
        Editing.slide((SeekBar) editor.findViewById(R.id.seekTempoVelocidade), 4000);
        assertEquals(6000, Anim.getInstance().duration);
        assertEquals(6000, Editing.storedProject().getTempo());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bitmap frame = Editing.shown(editor);
        // Sampled 300 ms in and again 1000 ms later: the pixel on the arrow's path must differ
        // between the two frames, and the masked pixel must not.
        int moving = frame.getPixel(310, 305), still = frame.getPixel(650, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotEquals(moving, Editing.shown(editor).getPixel(310, 305));
        assertEquals(still, Editing.shown(editor).getPixel(650, 500));

        editor.findViewById(R.id.ic_preview).performClick();
        Bitmap stopped = Editing.shown(editor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the second click stops the preview, the shown bitmap is the very same object 500
        // ms later, so no new frame has been set. Identity is compared, not pixels.
        assertTrue(stopped == Editing.shown(editor));
    }

    @Test
    public void saveOpensTheExportScreenWithTheProject() throws Exception {
        EditActivity editor = Editing.editorWithPhoto();

        editor.findViewById(R.id.ic_save).performClick();

        ShadowActivity.IntentForResult export = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SetResolutionActivity.class.getName(), export.intent.getComponent().getClassName());
        // The first project stored in a fresh test has id 1, and the export screen receives it as
        // the PROJECT_EXTRA parcelable.
        assertEquals(1, ((brarinex.motionphotoeffect.Utils.Project) export.intent
                .getParcelableExtra(SetResolutionActivity.PROJECT_EXTRA)).getId());
    }
}
