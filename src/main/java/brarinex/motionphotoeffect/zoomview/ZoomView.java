/*
 * The image matrix is rebuilt by updateMatrix from two parts: a fit that scales and centers the
 * drawable in the view, followed by zoom, which holds every pinch and pan in view coordinates. It
 * is rebuilt whenever the bitmap, the view size or the gesture state changes, so zoom survives a
 * new bitmap and reset() alone returns to the fitted view. Gestures are read only while zoom mode
 * is on, and the optional scale listener hears each step after the matrix is updated.
 */
package brarinex.motionphotoeffect.zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the bitmap fitted to the view. In zoom mode two fingers zoom and one finger pans. The
 * zoom is part of the image matrix, so inverting getImageMatrix() maps a touch to a bitmap pixel.
 */
public class ZoomView extends ImageView {
    private static final float MAX_ZOOM = 10f;

    private final Matrix zoom = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    /**
     * Off by default, so no zoom or pan happens until setZoomAtivado(true).
     */
    private boolean zoomAtivado = false;
    private float lastX, lastY;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom stays between fitted (1) and MAX_ZOOM.
                float scale = getZoomScale();
                // Example: at zoom 8 a step of 1.5 is capped to 10 / 8 = 1.25, reaching exactly
                // 10; at zoom 1 a step of 0.8 is raised to 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_ZOOM / scale));
                // Scaling around the gesture focus keeps the point between the fingers still on
                // screen.
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateMatrix();
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                }
                return true;
            }
        });
    }

    /**
     * The gestures are read here, ahead of any touch listener, which may consume the events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (zoomAtivado) {
            scaleDetector.onTouchEvent(event);
            // pan sees every event, pinches too, and ignores moves made with more than one finger
            // itself.
            pan(event);
        }
        // The events still reach touch listeners and the view, whatever the gestures did with
        // them.
        return super.dispatchTouchEvent(event);
    }

    private void pan(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    updateMatrix();
                }
                // Updated even when no pan happened, so the first one-finger move after a pinch
                // does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays pans on from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
        }
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Before layout or without a drawable there is nothing to fit; onSizeChanged and
        // setImageBitmap run this again later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 2000 x 1000 bitmap in a 1080 x 1920 view gives fit = min(0.54, 1.92) = 0.54,
        // a 1080 x 540 image shifted down by (1920 - 540) / 2 = 690.
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        drawMatrix.setScale(fit, fit);
        drawMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        drawMatrix.postConcat(zoom);
        setImageMatrix(drawMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    public void setZoomAtivado(boolean zoomAtivado) {
        this.zoomAtivado = zoomAtivado;
    }

    public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    /**
     * 1 when the bitmap is just fitted to the view.
     */
    public float getZoomScale() {
        zoom.getValues(values);
        // zoom only ever gets uniform scales and translations, so its X scale entry is the zoom
        // factor.
        return values[Matrix.MSCALE_X];
    }

    public void reset() {
        zoom.reset();
        updateMatrix();
    }
}
