/*
 * Computes cross-fade alpha and renders one warped frame of a triangulation. renderFrame moves
 * each non-fixed point along a straight path by elapsed frames. It then draws the texture of every
 * triangle whose vertices are not all on the border into a new bitmap. The lazily created shared
 * instance holds only the alpha settings.
 */
package brarinex.motionphotoeffect.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Triangle;
import brarinex.motionphotoeffect.Utils.Triangulation;

import java.util.Iterator;

public class Frame {
    private static Frame instance;
    private int maxAlpha = 255;
    private int fadePercent = 50;

    private Frame() {}

    public static Frame getInstance() {
        if (instance == null) {
            instance = new Frame();
        }
        return instance;
    }

    public int computeAlpha(int fullDuration, float currentTime) {
        float fadeTime = (this.fadePercent * fullDuration) / 100;
        float f = this.maxAlpha / fadeTime;
        float endTime = fullDuration - fadeTime;
        if (currentTime >= endTime) {
            return this.maxAlpha + Math.round((endTime - currentTime) * f);
        }
        if (currentTime < fadeTime) {
            return Math.round(f * currentTime);
        }
        return this.maxAlpha;
    }

    public Bitmap renderFrame(Triangulation triangulacao, int duration, float fps, float currentTime, Bitmap.Config config) {
        // Times become whole frames, rounded up: 10000 ms at 30 fps is 300 frames, and 3000 ms is
        // frame 90.
        int fullDuration = (int) Math.ceil(duration * fps / 1000.0f);
        int currentDuration = (int) Math.ceil(currentTime * fps / 1000.0f);
        Iterator<Point> iterator = triangulacao.getPoints().iterator();

        float eX;
        float eY;
        while(iterator.hasNext()) {
            Point point = iterator.next();
            if (!point.isFixed()) {
                // The start is the end mirrored through getX/getY. A point at x 100 with end 150
                // starts at 50, is at 100 halfway and at 150 on the last frame.
                eX = point.getX() - (point.getXFim() - point.getX());
                eY = point.getY() - (point.getYFim() - point.getY());
                point.setInitPosition(((point.getXFim() - eX) / fullDuration * currentDuration) + eX, (currentDuration * ((point.getYFim() - eY) / fullDuration)) + eY);
            }
        }

        Bitmap bi = Bitmap.createBitmap(triangulacao.getBitmap().getWidth(), triangulacao.getBitmap().getHeight(), config);
        Canvas canvas = new Canvas(bi);

        Iterator<Triangle> triangles = triangulacao.getTriangles().iterator();

        while(triangles.hasNext()) {
            Triangle tri = triangles.next();
            // Triangles whose vertices all lie on the border are skipped, so they stay transparent
            // in this frame.
            if (!tri.allVerticesOnBorder()) {
                tri.drawTexture(canvas, config);
            }
        }

        return bi;
    }
}
