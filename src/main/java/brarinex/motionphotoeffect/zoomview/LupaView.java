/*
 * updateBitmap and setCenter only store the bitmap, zoom and center, then invalidate; onDraw does
 * the work on a black background, adding a small circle marking the center and a white border.
 */
package brarinex.motionphotoeffect.zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Magnifier: shows the patch of the bitmap around the center point, enlarged twice as much as
 * the zoom the bitmap is seen at.
 */
public class LupaView extends View {
    private static final float MAGNIFICATION = 2f;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private float scale = 1f;
    private float centerX, centerY;

    public LupaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f);
        framePaint.setColor(Color.WHITE);
    }

    public void updateBitmap(Bitmap bitmap, float scale) {
        this.bitmap = bitmap;
        this.scale = scale;
        invalidate();
    }

    /**
     * The point to show, in bitmap pixels.
     */
    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (bitmap != null) {
            float zoom = MAGNIFICATION * scale;
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(zoom, zoom);
            // Applied in reverse order to bitmap pixels: with a 200 x 200 view, scale 1.5 (zoom 3)
            // and center (100, 50), bitmap point (110, 50) moves to (10, 0), then (30, 0), then
            // (130, 100), so the center lands mid-view.
            canvas.translate(-centerX, -centerY);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.restore();
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 6f, framePaint);
        // Inset by 1 px so the 2 px stroke stays inside the view.
        canvas.drawRect(1f, 1f, getWidth() - 1f, getHeight() - 1f, framePaint);
    }
}
