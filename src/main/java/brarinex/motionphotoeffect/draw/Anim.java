/*
 * Builds and plays a looping warp animation of a project's image. One shared instance is created
 * or re-prepared through obtain(). Preparing scales the source so its longer side is 800 px and
 * loads the project's points into a Triangulation. Editing helpers work on those points:
 * selection, adding, removal and a preview render with outlines and markers. startAnimation()
 * masks the image and then runs a CountDownTimer at about 30 ticks a second. Each tick renders two
 * frames half a cycle apart, cross-fades them onto one reused bitmap and passes it to the frame
 * listener. onFinish restarts the timer, so the loop runs until stop() cancels it.
 */
package brarinex.motionphotoeffect.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.util.Log;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Project;
import brarinex.motionphotoeffect.Utils.Triangle;
import brarinex.motionphotoeffect.Utils.Triangulation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Anim {
    /**
     * Stays null until obtain() runs, so getInstance() returns null before that, and getWidth()
     * and getHeight() throw NullPointerException.
     */
    private static Anim instance;
    private CountDownTimer timer;
    /**
     * Length of one animation cycle in milliseconds; it is also the CountDownTimer span. A change
     * takes effect at the next startAnimation() or restart.
     */
    public int duration = 10000;
    private Bitmap scaledBitmap;
    private Triangulation layers;
    private Canvas canvas;
    /**
     * Optional marker that render() draws after all other points.
     */
    private Point overlay;
    private Frame frame;
    public Project source;
    private FrameCallback frameListener = null;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Anim(Project source) {
        this.prepare(source);

        this.frame = Frame.getInstance();

        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.BLACK);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public static Anim getInstance() {
        return instance;
    }

    /**
     * The first call constructs the instance and its paint. Later calls keep that object and only
     * rebuild the scaled bitmap and triangulation for the new project.
     */
    public static Anim obtain(Project source) {
        if (instance == null) {
            instance = new Anim(source);
        } else {
            instance.prepare(source);
        }

        return instance;
    }

    private void prepare(Project source) {
        this.source = source;
        float width = source.getSourceBitmap().getWidth();
        float height = source.getSourceBitmap().getHeight();
        float scale;
        // Scales so the longer side becomes 800 px. A 1600x1200 source gives scale 0.5 and an
        // 800x600 bitmap; a 400x600 source gives 1.333 and 533x800, so small images are enlarged.
        if (width > height) {
            scale = 800.0F / width;
        } else {
            scale = 800.0F / height;
        }

        this.scaledBitmap = Bitmap.createScaledBitmap(source.getSourceBitmap(), Math.round(scale * width), Math.round(scale *  height), true);
        // The previous triangulation is released before a new one is built on the freshly scaled
        // bitmap.
        if (this.layers != null) {
            this.layers.release();
        }

        this.layers = new Triangulation(this.scaledBitmap);
        Iterator<Point> iterator = source.getItems().iterator();

        while(iterator.hasNext()) {
            Point i = iterator.next();
            // Each project point goes through Point.scale with the reciprocal of the project's
            // scale; a project scale of 2 gives a factor of 0.5.
            this.layers.addPoint(i.scale(1.0F / source.getScale()));
        }

    }

    public static int getWidth() {
        return instance.scaledBitmap.getWidth();
    }

    public static int getHeight() {
        return instance.scaledBitmap.getHeight();
    }

    /**
     * Draws an editing preview on a mutable ARGB_8888 copy, leaving scaledBitmap untouched. It
     * resets the points, draws triangle outlines if border is set, then a line for each non-fixed
     * point, every point marker, and the overlay last. scale is handed to each draw call.
     */
    public Bitmap render(boolean border, float scale) {
        Bitmap bitmap = this.scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.layers.resetPoints();
        this.canvas = new Canvas(bitmap);
        if (border) {
            Iterator<Triangle> triangleIterator = this.layers.getTriangles().iterator();

            while(triangleIterator.hasNext()) {
                Triangle triangle = triangleIterator.next();
                triangle.drawOutline(this.canvas, scale);
            }
        }

        Point point;
        // The loop's update clause draws each marker after that point's line, so fixed and
        // non-fixed points both get a marker.
        for(Iterator<Point> iterator = this.layers.getPoints().iterator(); iterator.hasNext(); point.drawPoint(this.canvas, 255, scale)) {
            point = iterator.next();
            if (!point.isFixed()) {
                point.drawLine(this.canvas, 255, scale);
            }
        }

        if (this.overlay != null) {
            this.overlay.drawPoint(this.canvas, 255, scale);
        }

        return bitmap;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Cancels the running loop before releasing the triangulation; context is not used.
     */
    public void stop(Context context) {
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.layers.release();
    }

    /**
     * Removes the given points from the triangulation, which drops them from later renders.
     */
    public void setItems(List<Point> points) {
        this.layers.removePoints(points);
    }

    public void setFrameListener(FrameCallback listener) {
        this.frameListener = listener;
    }

    public void forEachLayer(LayerVisitor visitor) {
        Iterator<Point> iterator = this.layers.getPoints().iterator();

        while(iterator.hasNext()) {
            Point i = iterator.next();
            visitor.visit(i);
        }

    }

    /**
     * Linear scan that matches by Point.equals, not by reference alone.
     */
    public boolean contains(Point point) {
        Iterator<Point> iterator = this.layers.getPoints().iterator();

        while(iterator.hasNext()) {
            Point i = iterator.next();
            if (i.equals(point)) {
                return true;
            }
        }

        return false;
    }

    public void startAnimation() {
        // Any earlier loop is cancelled first, so only one timer feeds the listener.
        if (this.timer != null) {
            this.timer.cancel();
        }

        final Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The triangulation is given the masked image. Its static render then has the
        // low-resolution masked base drawn over it, and the result becomes finalBs, the top layer
        // of every frame.
        this.layers.setBitmap(Utils.maskBitmap(this.scaledBitmap, Tools.getMaskBitmap(), config));
        Bitmap bs = this.layers.render(Bitmap.Config.ARGB_8888);
        final Bitmap baseBitmap = Utils.maskBitmapLowRes(this.scaledBitmap, Tools.getMaskBitmap(), Bitmap.Config.ARGB_4444);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        bs = Bitmap.createBitmap(bs);
        Canvas canvas = new Canvas(bs);
        canvas.drawBitmap(baseBitmap, 0.0F, 0.0F, paint);
        // bitmapAux is the single output bitmap, seeded with the unmasked image. Every tick paints
        // over it and hands the same object to the listener, so a listener that keeps a frame must
        // copy it.
        final Bitmap bitmapAux = Bitmap.createBitmap(this.scaledBitmap.getWidth(), this.scaledBitmap.getHeight(), config);
        final Canvas canvasAux = new Canvas(bitmapAux);
        canvasAux.drawBitmap(this.scaledBitmap, 0.0F, 0.0F, paint);
        final Paint fadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        fadePaint.setFilterBitmap(true);
        fadePaint.setAntiAlias(true);
        fadePaint.setDither(true);
        final int fps = 30;
        final Bitmap finalBs = bs;
        // Ticks every 1000 / 30 = 33 ms (integer division) across one duration. onFinish calls
        // startAnimation() again, which rebuilds the masks and starts a new cycle.
        this.timer = (new CountDownTimer(this.duration, 1000 / fps) {
            public void onFinish() {
                Anim.this.startAnimation();
            }

            public void onTick(long millisUntilFinished) {
                // Elapsed time in the cycle: with duration 10000 and 7000 ms left, currentTime is
                // 3000.
                float currentTime = (float)Anim.this.duration - (float)millisUntilFinished;
                Bitmap bs1 = Anim.this.frame.renderFrame(Anim.this.layers, Anim.this.duration, fps, currentTime, config);
                // second frame runs half a cycle ahead; both are cross-faded
                float currentTime2 = (Anim.this.duration / 2.0F + currentTime) % Anim.this.duration;
                // At currentTime 3000 and duration 10000, currentTime2 is (5000 + 3000) % 10000 =
                // 8000; at 6000 it wraps to 1000.
                Bitmap bs2 = Anim.this.frame.renderFrame(Anim.this.layers, Anim.this.duration, fps, currentTime2, config);
                // Each frame uses the alpha for its own time. With duration 10000, time 3000 gives
                // 153 and time 8000 gives 102, so the two alphas sum to 255.
                fadePaint.setAlpha(Anim.this.frame.computeAlpha(Anim.this.duration, currentTime));
                canvasAux.drawBitmap(bs1, 0.0F, 0.0F, fadePaint);
                int alpha2 = Anim.this.frame.computeAlpha(Anim.this.duration, currentTime2);
                fadePaint.setAlpha(alpha2);
                canvasAux.drawBitmap(bs2, 0.0F, 0.0F, fadePaint);
                Log.i("ANIMACAO", "tempoAtual: " + currentTime + " ALPHA2:" + alpha2);
                // finalBs goes over both faded frames.
                canvasAux.drawBitmap(finalBs, 0.0F, 0.0F, paint);
                // Frames are still drawn when no listener is set; they are simply not delivered.
                if (Anim.this.frameListener != null) {
                    Anim.this.frameListener.onFrame(bitmapAux);
                }

            }
        }).start();
    }

    public void setOverlay(Point overlay) {
        this.overlay = overlay;
    }

    public void addLayer(Point point) {
        this.layers.addPoint(point);
    }

    /**
     * Returns a new list, so the caller can change it without affecting the triangulation.
     */
    public List<Point> getSelected() {
        List<Point> selectedPoints = new LinkedList<>();
        Iterator<Point> iterator = this.layers.getPoints().iterator();

        while(iterator.hasNext()) {
            Point i = iterator.next();
            if (i.isSelected()) {
                selectedPoints.add(i);
            }
        }

        return selectedPoints;
    }

    public boolean hasSelected() {
        Iterator<Point> iterator = this.layers.getPoints().iterator();

        while(iterator.hasNext()) {
            Point i = iterator.next();
            if (i.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Passes the current selection to setItems, which removes every selected point from the
     * triangulation.
     */
    public void refreshSelection() {
        this.setItems(this.getSelected());
    }

    /**
     * forEachLayer calls this once for each point in the triangulation.
     */
    public interface LayerVisitor {
        void visit(Point point);
    }

    public interface FrameCallback {
        void onFrame(Bitmap bitmap);
    }
}
