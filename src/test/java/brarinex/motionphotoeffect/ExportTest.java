/*
 * Robolectric tests of the export screen, SetResolutionActivity, reached by clicking save in an
 * editor set up through Editing. The main test runs a real export and polls the main looper until
 * the video player is started. It then decodes the written MP4 with JCodec to check the frame
 * count, the size and which areas move. The other tests cover the error path when the output
 * folder cannot be written, and the rules of the duration and size bars, whose values are saved to
 * the stored project.
 */
package brarinex.motionphotoeffect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import brarinex.motionphotoeffect.activity.EditActivity;
import brarinex.motionphotoeffect.activity.SetResolutionActivity;
import brarinex.motionphotoeffect.activity.VideoViewActivity;
import brarinex.splash.activity.SplashActivity;

import java.io.File;

import static brarinex.motionphotoeffect.Editing.drag;
import static brarinex.motionphotoeffect.Editing.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Builds the export screen from the exact intent the editor started for result, so it receives
     * the same project extra.
     */
    private static SetResolutionActivity exportScreen(EditActivity editor) {
        editor.findViewById(R.id.ic_save).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SetResolutionActivity.class, intent).setup().get();
    }

    /**
     * Mean difference of the brightness of two frames in the square of side 2r + 1 around (x, y).
     */
    private static double change(Picture a, Picture b, int x, int y, int r) {
        // Plane 0 of the decoded picture is the luma plane, indexed row by row as j * width + i.
        // No bounds are checked, so the square must lie inside both frames.
        double sum = 0;
        for (int i = x - r; i <= x + r; i++) {
            for (int j = y - r; j <= y + r; j++) {
                sum += Math.abs(a.getPlaneData(0)[j * a.getWidth() + i] - b.getPlaneData(0)[j * b.getWidth() + i]);
            }
        }
        return sum / ((2 * r + 1) * (2 * r + 1));
    }

    @Test
    public void exportWritesAnMp4ThatMovesOutsideTheMaskAndPlaysIt() throws Exception {
        // With ishome set, the export and editor screens finish after the player returns, which
        // the end of this test checks.
        SplashActivity.ishome = true;
        // Clears paths recorded by earlier tests, so the scan check sees only this export.
        ShadowMediaScannerConnection.reset();
        EditActivity editor = Editing.editorWithPhoto();
        tool(editor, R.id.btMovimento);
        drag(editor, 300, 300, 360, 300, 3);
        tool(editor, R.id.btMask);
        drag(editor, 650, 450, 650, 450, 1);
        SetResolutionActivity export = exportScreen(editor);
        Editing.slide((SeekBar) export.findViewById(R.id.seekTempoSave), 4000);
        // Duration progress 4000 is 6 seconds. Size progress 0 gives 600x450 for the 400x300
        // photo, as asserted below.
        Editing.slide((SeekBar) export.findViewById(R.id.seekResolucaoSave), 0);

        export.findViewById(R.id.btSalvar).performClick();
        ShadowActivity.IntentForResult player = null;
        // Polls up to 1200 times at 100 ms, two minutes in all. The main looper is idled each time
        // so that work posted back by the export runs and can start the player.
        for (int i = 0; i < 1200 && player == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            player = shadowOf(export).getNextStartedActivityForResult();
        }

        File video = new File(player.intent.getStringExtra("videourl"));
        assertEquals(new File(brarinex.motionphotoeffect.draw.Utils.getOutputFolder(export.getString(R.string.images_folder)),
                Editing.store().getProject(1).getName() + ".mp4"), video);
        assertEquals(VideoViewActivity.class.getName(), player.intent.getComponent().getClassName());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        assertEquals("100%", SetResolutionActivity.tvProgress.getText().toString());

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        // 6000 ms at 30 frames a second is 180 frames.
        assertEquals(6000 * 30 / 1000, grab.getVideoTrack().getMeta().getTotalFrames());
        // Frames 30 and 75 are one and two and a half seconds in. cloneCropped copies each frame
        // before the grabber moves on.
        Picture early = grab.seekToFramePrecise(30).getNativeFrame().cloneCropped();
        Picture later = grab.seekToFramePrecise(75).getNativeFrame().cloneCropped();
        assertEquals(600, grab.getVideoTrack().getMeta().getVideoCodecMeta().getSize().getWidth());
        assertEquals(450, grab.getVideoTrack().getMeta().getVideoCodecMeta().getSize().getHeight());
        // Editor pixels are 0.75 of a video pixel here: the arrow starts at (225, 225).
        assertTrue(change(early, later, 240, 225, 10) > 20);
        // The mask spot at (650,450) is (487.5,337.5) in the video, and around it the luma must
        // change by under 4. Fifteen pixels along the arrow from its start, it must change by more
        // than 20.
        assertTrue(change(early, later, 487, 337, 5) < 4);

        VideoView view = (VideoView) Robolectric.buildActivity(VideoViewActivity.class, player.intent).setup().get()
                .findViewById(R.id.videoView);
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());

        // Back from the player, the export and editor screens finish back to home.
        shadowOf(export).receiveResult(player.intent, Activity.RESULT_OK, null);
        assertTrue(export.isFinishing());
        // The editor gets the result of its request to the export screen, and with ishome set it
        // finishes too.
        shadowOf(editor).receiveResult(new Intent(editor, SetResolutionActivity.class), Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anExportThatCannotWriteItsFileSaysWhy() throws Exception {
        SetResolutionActivity export = exportScreen(Editing.editorWithPhoto());
        File folder = brarinex.motionphotoeffect.draw.Utils.getOutputFolder(export.getString(R.string.images_folder));
        // Replacing the output folder with a plain file makes writing the video fail.
        folder.delete();
        folder.createNewFile();

        export.findViewById(R.id.btSalvar).performClick();
        // Polls for up to ten seconds until a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The error toast names the folder, no player is started and the progress dialog is closed
        // again.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(folder.getPath()));
        assertEquals(null, shadowOf(export).getNextStartedActivityForResult());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDurationBarKeepsSixToTenSecondsAndSavesIt() throws Exception {
        SetResolutionActivity export = exportScreen(Editing.editorWithPhoto());
        SeekBar duration = (SeekBar) export.findViewById(R.id.seekTempoSave);
        TextView label = (TextView) export.findViewById(R.id.txTempoSave);
        // A fresh export screen shows 10 seconds.
        assertEquals("10 " + export.getString(R.string.seconds), label.getText().toString());

        // Progress 6000 lies outside six to ten seconds. The duration_limit toast is shown and the
        // bar is set back to 4000, six seconds, which is saved as 6000 ms.
        Editing.slide(duration, 6000);

        assertEquals(export.getString(R.string.duration_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(4000, duration.getProgress());
        assertEquals("6 " + export.getString(R.string.seconds), label.getText().toString());
        assertEquals(6000, Editing.store().getProject(1).getDuration());
    }

    @Test
    public void theSizeBarKeepsTheAspectRatioAndTheIdealSizeIsThePhotos() throws Exception {
        EditActivity editor = Editing.editor();
        editor.loadImage(Uri.fromFile(Editing.photo(1000, 500)));
        Editing.settle();
        SetResolutionActivity export = exportScreen(editor);
        SeekBar size = (SeekBar) export.findViewById(R.id.seekResolucaoSave);
        TextView label = (TextView) export.findViewById(R.id.txResolucaoSave);

        // Size progress 101 gives width 702 for the 1000x500 photo. The height 351 keeps the 2:1
        // ratio, and only the width is stored as the resolution.
        Editing.slide(size, 101);
        assertEquals("702x351", label.getText().toString());
        assertEquals(702, Editing.store().getProject(1).getResolution());

        // The ideal size is the stored 1000x500 photo, not the 800x400 editor bitmap.
        export.findViewById(R.id.txTamanhoIdeal).performClick();
        assertEquals("1000x500", label.getText().toString());
    }
}
