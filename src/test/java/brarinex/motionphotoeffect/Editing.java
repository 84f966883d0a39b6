package brarinex.motionphotoeffect;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Project;
import brarinex.motionphotoeffect.Utils.ProjectStore;
import brarinex.motionphotoeffect.activity.EditActivity;
import brarinex.motionphotoeffect.draw.Anim;
import brarinex.motionphotoeffect.zoomview.ZoomView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the editor as a user would: a striped photo, touches in photo pixels of the editor
 * bitmap, and what the store holds afterwards.
 */
final class Editing {

    private Editing() {
    }

    /**
     * A PNG whose colour changes every few pixels, so that any motion changes pixels.
     */
    static File photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int stripe = (x / 6) % 2 * 200 + y % 50;
                bitmap.setPixel(x, y, Color.rgb(stripe, stripe, (x * 16) % 256));
            }
        }
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static EditActivity editor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(EditActivity.class).setup().get();
    }

    /**
     * An editor with a 400x300 photo loaded: the editor shows it at 800x600, scale 0.5.
     */
    static EditActivity editorWithPhoto() throws IOException {
        EditActivity editor = editor();
        editor.loadImage(Uri.fromFile(photo(400, 300)));
        settle();
        return editor;
    }

    /**
     * Lets the main looper run what is due, layout passes among them.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static ZoomView zoomView(EditActivity editor) {
        return (ZoomView) editor.findViewById(R.id.imageView);
    }

    /**
     * One finger at (x, y) in pixels of the editor bitmap, placed on the screen where the view
     * shows that pixel.
     */
    static void touch(EditActivity editor, int action, float x, float y) {
        ZoomView view = zoomView(editor);
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void drag(EditActivity editor, float x1, float y1, float x2, float y2, int steps) {
        touch(editor, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) {
            touch(editor, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        touch(editor, MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * The user drags the bar to that progress and lets go.
     */
    static void slide(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void tool(EditActivity editor, int id) {
        editor.findViewById(id).performClick();
    }

    static List<Point> layers() {
        final List<Point> points = new ArrayList<>();
        Anim.getInstance().forEachLayer(new Anim.LayerVisitor() {
            @Override
            public void visit(Point point) {
                points.add(point);
            }
        });
        return points;
    }

    static ProjectStore store() {
        return ProjectStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The first project as the store holds it, points, mask and photo loaded.
     */
    static Project storedProject() {
        Project project = store().findProject(1);
        project.checkReady(RuntimeEnvironment.getApplication(), store());
        return project;
    }

    static Bitmap shown(EditActivity editor) {
        return ((android.graphics.drawable.BitmapDrawable) zoomView(editor).getDrawable()).getBitmap();
    }

    static Matrix screenToBitmap(EditActivity editor) {
        Matrix inverse = new Matrix();
        zoomView(editor).getImageMatrix().invert(inverse);
        return inverse;
    }
}
