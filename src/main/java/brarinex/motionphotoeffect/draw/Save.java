/*
 * Every setter must be called before execute, because onPreExecute turns the duration into a frame
 * count and the background thread reads the size, overlay flag and that count. doInBackground
 * hands the output path and logo to render, which builds the mesh, draws the still layer once,
 * then draws, converts and encodes each frame. Progress goes to the static text on
 * SetResolutionActivity, the optional dialog and the listener. A failure is kept in error and
 * reported in onPostExecute; a success is first registered with the media scanner, then passed to
 * the listener.
 */
package brarinex.motionphotoeffect.draw;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Project;
import brarinex.motionphotoeffect.Utils.Triangulation;
import brarinex.motionphotoeffect.activity.SetResolutionActivity;

import java.io.File;
import java.io.IOException;

/**
 * Renders a prepared project to an H.264 MP4 at 30 fps. Each frame is composed as Anim composes
 * the preview: two phases half a cycle apart, cross-faded, with the still layer on top. Run with
 * execute(path, logo); the logo is drawn only when the overlay is enabled.
 */
public class Save extends AsyncTask<Object, Integer, File> {
    /**
     * Sets both the encoder rate and the time step between frames, 1000 / 30 ms.
     */
    private static final int FPS = 30;

    private Context context;
    private final Project project;
    private int duration;
    private int size;
    private boolean overlayEnabled = false;
    private SaveListener callback;
    private ProgressDialog progressDialog;
    /**
     * Set on the UI thread in onPreExecute, then read by the render loop and by onProgressUpdate.
     */
    private int frameCount;
    /**
     * Written on the background thread and read in onPostExecute only when the result is null.
     */
    private String error;

    public interface SaveListener {
        void onFrameCountReady(int frames);

        void onFrameSaved(int prog);

        void onSaveComplete(File result);

        void onSaveError(String message);
    }

    public Save(Context context, Project project) {
        this.context = context;
        this.project = project;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Length of the video in ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Longer side of the video; the other side keeps the photo's aspect ratio.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    public void setCallback(SaveListener callback) {
        this.callback = callback;
    }

    public boolean wasCancelled() {
        return isCancelled();
    }

    public void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Back cannot close it; only dismissProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onPreExecute() {
        // Integer division drops partial frames: 5000 ms gives 5000 * 30 / 1000 = 150 frames, and
        // 1010 ms gives 30300 / 1000 = 30.
        frameCount = duration * FPS / 1000;
        if (callback != null) {
            callback.onFrameCountReady(frameCount);
        }
    }

    @Override
    protected File doInBackground(Object... params) {
        // params[0] must be the output path as a String; params[1] is the logo Bitmap, which may
        // be null.
        File file = new File((String) params[0]);
        try {
            render(file, (Bitmap) params[1]);
            return file;
        } catch (IOException | RuntimeException e) {
            error = e.toString();
            return null;
        }
    }

    private void render(File file, Bitmap logo) throws IOException {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap photo = project.getSourceBitmap();
        // Points are stored in photo coordinates. Both sides are kept even for the encoder.
        float scale = (float) size / Math.max(photo.getWidth(), photo.getHeight());
        // Halving, rounding and doubling gives the nearest even size: a 3000 x 2001 photo at size
        // 1080 has scale 0.36, so height 2001 * 0.36 = 720.36, / 2 = 360.18, rounded to 360,
        // doubled to 720.
        int width = 2 * Math.round(photo.getWidth() * scale / 2);
        int height = 2 * Math.round(photo.getHeight() * scale / 2);
        Bitmap scaled = Bitmap.createScaledBitmap(photo, width, height, true);
        Bitmap mask = project.getBitmap();

        // The mesh textures the moving layer only, and each point is scaled from photo coordinates
        // into video coordinates as it is added.
        Triangulation layers = new Triangulation(Utils.maskBitmap(scaled, mask, config));
        for (Point point : project.getItems()) {
            layers.addPoint(point.scale(scale));
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The still layer: the anchored triangles and the frozen mask area, and the logo.
        Bitmap still = layers.render(config);
        Canvas stillCanvas = new Canvas(still);
        stillCanvas.drawBitmap(Utils.maskBitmapLowRes(scaled, mask, config), 0, 0, paint);
        if (overlayEnabled && logo != null) {
            // The logo spans a fifth of the video width at its own aspect ratio, in the
            // bottom-right corner: width 720 and a 200 x 100 logo give a 144 x 72 rect from (576,
            // 468) to (720, 540) when height is 540.
            float logoWidth = width / 5f;
            float logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
            stillCanvas.drawBitmap(logo, null, new RectF(width - logoWidth, height - logoHeight, width, height), paint);
        }

        Bitmap frame = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(frame);
        // The frame canvas is never cleared, so each frame is drawn over the one before, starting
        // from the scaled photo.
        canvas.drawBitmap(scaled, 0, 0, paint);
        Paint fade = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Frame animator = Frame.getInstance();
        int cycle = project.getTempo();

        // The picture and the pixel buffer are allocated once and overwritten for each frame.
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        int[] pixels = new int[width * height];
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, FPS);
        for (int i = 0; i < frameCount && !isCancelled(); i++) {
            // Example: frame 45 is at 45 * 1000 / 30 = 1500 ms; with a 2000 ms cycle time is 1500
            // and time2 is (1000 + 1500) % 2000 = 500.
            float time = (i * 1000f / FPS) % cycle;
            float time2 = (cycle / 2f + time) % cycle;
            Bitmap phase1 = animator.renderFrame(layers, cycle, FPS, time, config);
            Bitmap phase2 = animator.renderFrame(layers, cycle, FPS, time2, config);
            // Each phase is blended with the weight computeAlpha gives its own time, and phase2
            // lands over phase1.
            fade.setAlpha(animator.computeAlpha(cycle, time));
            canvas.drawBitmap(phase1, 0, 0, fade);
            fade.setAlpha(animator.computeAlpha(cycle, time2));
            canvas.drawBitmap(phase2, 0, 0, fade);
            canvas.drawBitmap(still, 0, 0, paint);
            // The two phase bitmaps are recycled once drawn, so their pixel memory is not held
            // between frames.
            phase1.recycle();
            phase2.recycle();

            // jcodec keeps RGB samples as signed bytes, centred on 0.
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int p = 0; p < pixels.length; p++) {
                // Each channel is shifted from 0..255 to -128..127 and alpha is dropped: pixel
                // 0xFF3080C0 becomes R 48 - 128 = -80, G 128 - 128 = 0, B 192 - 128 = 64.
                rgb[3 * p] = (byte) (((pixels[p] >> 16) & 0xff) - 128);
                rgb[3 * p + 1] = (byte) (((pixels[p] >> 8) & 0xff) - 128);
                rgb[3 * p + 2] = (byte) ((pixels[p] & 0xff) - 128);
            }
            encoder.encodeNativeFrame(picture);
            // Reports the number of finished frames, not a percentage.
            publishProgress(i + 1);
        }
        // Also runs when cancellation ends the loop early, so the frames written so far are
        // finished into a file; an exception skips it.
        encoder.finish();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Example: frame 75 of 150 gives 75 * 100 / 150 = 50 percent. No progress is published
        // when frameCount is 0, so this never divides by it.
        int percent = values[0] * 100 / frameCount;
        // A static view of another screen; it is null when that screen has not set it.
        if (SetResolutionActivity.tvProgress != null) {
            SetResolutionActivity.tvProgress.setText(percent + "%");
        }
        if (progressDialog != null) {
            progressDialog.setProgress(percent);
        }
        if (callback != null) {
            callback.onFrameSaved(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File result) {
        // AsyncTask skips onPostExecute after cancel, so on that path the dialog stays until
        // dismissProgressDialog is called.
        dismissProgressDialog();
        if (result == null) {
            if (callback != null) {
                callback.onSaveError(error);
            }
            return;
        }
        // MyVideoActivity lists what the media store knows.
        MediaScannerConnection.scanFile(context, new String[]{result.getPath()}, new String[]{"video/mp4"}, null);
        if (callback != null) {
            callback.onSaveComplete(result);
        }
    }
}
