/*
 * Holds three vertices over a bitmap and draws that bitmap's region under them, plus dashed
 * outlines and mask fills, along with the geometry queries used when triangles are built and
 * compared. To draw a texture, getCroppedBitmap paints the triangle with a repeating BitmapShader
 * onto a blank full-size bitmap and cuts out the bounding box found in the constructor.
 * drawTexture then draws that crop through a matrix that maps each vertex's getX/getY, offset by
 * the box corner, onto its getXInit/getYInit. The crop is cached until clearCache or setBitmap
 * runs, and the box is never recomputed after construction.
 */
package brarinex.motionphotoeffect.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import brarinex.motionphotoeffect.draw.Tools;

import java.util.ArrayList;

public class Triangle implements Cloneable {

    /**
     * Dash length at zoom 1; the gap is twice this, and drawOutline divides both by the zoom.
     */
    public static float dashLength = 8f;
    private static float lineWidth = .8f;
    private Paint texturePaint;
    /**
     * When true, drawOutline draws nothing for a triangle whose three vertices are all fixed.
     */
    private boolean fillDisabled = false;
    private Bitmap bitmap;
    private BitmapShader shader;
    private Paint bitmapPaint;
    private Paint dashPaint;
    private Paint fillPaint;
    private Point pointA;
    private Point pointB;
    private Point pointC;
    /**
     * Built lazily by getCroppedBitmap and reused by every later drawTexture call.
     */
    private Bitmap croppedBitmap;
    /**
     * Reused by drawOutline, which resets it before each fill.
     */
    private Path trianglePath;

    public Triangle(Bitmap bitmap, Point a, Point b, Point c) {
        texturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePath = new Path();
        this.bitmap = bitmap;
        // REPEAT tiling means the shader also returns pixels for path areas outside the bitmap's
        // bounds.
        shader = new BitmapShader(this.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        texturePaint.setFilterBitmap(true);
        texturePaint.setAntiAlias(true);
        texturePaint.setShader(shader);
        texturePaint.setStrokeWidth(10f);

        pointA = a;
        pointB = b;
        pointC = c;
        // Field initializers run before this body, so these assignments set the box. For points
        // (-10,-10), (110,-10), (110,90) it ends as min (0,0), max (110,90). The max starts at 0,
        // so a box whose points are all negative still reaches 0.
        maxX = 0;
        minX = Float.MAX_VALUE;
        maxY = 0;
        minY = Float.MAX_VALUE;
        Point[] pointsRectangle = {pointA, pointB, pointC};
        for (int i = 0; i < pointsRectangle.length; i++) {
            minX = minX < pointsRectangle[i].getX() ? minX : pointsRectangle[i].getX();
            minY = minY < pointsRectangle[i].getY() ? minY : pointsRectangle[i].getY();
            maxX = maxX > pointsRectangle[i].getX() ? maxX : pointsRectangle[i].getX();
            maxY = maxY > pointsRectangle[i].getY() ? maxY : pointsRectangle[i].getY();
        }
        // Negative corners are clamped because Bitmap.createBitmap cannot start a crop below 0;
        // the max side is clamped later in getCroppedBitmap.
        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setFilterBitmap(true);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength * 2}, 0));
        dashPaint.setStrokeWidth(lineWidth);
        dashPaint.setColor(0xFF0000FF);
        fillPaint.setStrokeWidth(lineWidth);
        dashPaint.setFilterBitmap(true);
        fillPaint.setColor(Tools.getMaskColor());
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    /**
     * The sign shows which side of the line through c and b point a lies on; zero means the three
     * points are collinear.
     */
    private float crossProduct(Point a, Point b, Point c) {
        return (a.getX() - c.getX()) * (b.getY() - c.getY()) - (b.getX() - c.getX()) * (a.getY() - c.getY());
    }

    private float cropHeight, cropWidth;
    private float maxX = 0, minX = Float.MAX_VALUE, maxY = 0, minY = Float.MAX_VALUE;

    private Bitmap getCroppedBitmap(Bitmap.Config config) {
        if (croppedBitmap == null) {
            Bitmap tempbm = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            Path path = new Path();
            path.moveTo(pointA.getX(), pointA.getY());
            path.lineTo(pointB.getX(), pointB.getY());
            path.lineTo(pointC.getX(), pointC.getY());
            path.close();

            Canvas c = new Canvas(tempbm);
            // Pixels outside the triangle keep the blank bitmap's initial contents.
            c.drawPath(path, texturePaint);
            try {
                cropWidth = maxX - minX;
                cropHeight = maxY - minY;
                cropWidth = cropWidth < 1 ? 1 : cropWidth;
                cropHeight = cropHeight < 1 ? 1 : cropHeight;
                // Clamps the box to the bitmap. For a 100x80 bitmap and box (0,0)-(110,90), the
                // height 90 exceeds 80 and becomes 80, and the width 110 becomes 100.
                cropHeight = Math.round(cropHeight) + Math.round(minY) > tempbm.getHeight() ? tempbm.getHeight() - Math.round(minY) : cropHeight;
                cropWidth = Math.round(cropWidth) + Math.round(minX) > tempbm.getWidth() ? tempbm.getWidth() - Math.round(minX) : cropWidth;
                // When minX is at or past the right edge, for example 105 on a width of 100, the
                // width becomes -5. The crop is then moved to the last column with width 1.
                if (cropWidth < 1) {
                    minX = tempbm.getWidth() - 1;
                    cropWidth = 1;
                }
                if (cropHeight < 1) {
                    minY = tempbm.getHeight() - 1;
                    cropHeight = 1;
                }
                croppedBitmap = Bitmap.createBitmap(tempbm, (int) minX, (int) minY, (int) cropWidth, (int) cropHeight);
            } catch (Exception exception) {
                // On failure croppedBitmap stays null, so null is returned and the next call
                // retries.
                Log.e("INFO", exception.getMessage());
            }
        }
        return croppedBitmap;

    }

    //两个三角形覆盖整张图片（外加10%边距）
    public static ArrayList<Triangle> createTriangles(Bitmap bitmap) {
        // The margin on every side is 10% of the width, including top and bottom. The two
        // triangles share the same topLeft and bottomRight objects as their diagonal, and since
        // all four corners are fixed and fill is disabled, drawOutline draws nothing for them.
        ArrayList<Triangle> triangles = new ArrayList<>();
        float extra = bitmap.getWidth() * 0.10f;
        Point topLeft = new Point(-1 * extra, -1 * extra, true);
        Point topRight = new Point(bitmap.getWidth() + extra, -1 * extra, true);
        Point bottomRight = new Point(bitmap.getWidth() + extra, bitmap.getHeight() + extra, true);
        Point bottomLeft = new Point(-1 * extra, bitmap.getHeight() + extra, true);
        Triangle t1 = new Triangle(bitmap, topLeft, topRight, bottomRight);
        Triangle t2 = new Triangle(bitmap, bottomRight, bottomLeft, topLeft);
        t1.setFillDisabled(true);
        t2.setFillDisabled(true);
        triangles.add(t1);
        triangles.add(t2);
        return triangles;
    }

    private void drawEdge(Canvas canvas, Point a, Point b, boolean drawDashed) {
        //a line from a fixed point to another fixed point must be
        //a border line, so draw a solid line instead of a dashed one。
        boolean isEdgeLine = a.isFixed() && b.isFixed();
        // Every call in this file passes drawDashed false, so only fixed-to-fixed edges are drawn.
        if (isEdgeLine) {
            canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), fillPaint);
        } else if (drawDashed) {
            canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), dashPaint);
        }
    }

    public Point getUnsharedVertex(Edge edge) {
        // Returns the first vertex equal to neither end of the edge, or null when all three match.
        if (!pointA.equals(edge.start) && !pointA.equals(edge.end)) {
            return pointA;
        } else if (!pointB.equals(edge.start) && !pointB.equals(edge.end)) {
            return pointB;
        } else if (!pointC.equals(edge.start) && !pointC.equals(edge.end)) {
            return pointC;
        } else {
            return null;
        }
    }

    protected Triangle copy() {
        Triangle copy = null;
        try {
            // Object.clone copies fields shallowly, so a copy shares vertices, paints and the
            // cached bitmap.
            copy = (Triangle) super.clone();
        } catch (CloneNotSupportedException e) {
            // Triangle implements Cloneable, so this branch is not reached through this class.
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Tests t1's three edges in order AB, BC, CA against this triangle's vertex set and returns
     * the first match in t1's vertex order, or null if none matches.
     */
    public Edge getSharedEdge(Triangle t1) {
        if (hasEdge(t1.getPointA(), t1.getPointB())) {
            return new Edge(t1.getPointA(), t1.getPointB());
        } else if (hasEdge(t1.getPointB(), t1.getPointC())) {
            return new Edge(t1.getPointB(), t1.getPointC());
        } else if (hasEdge(t1.getPointC(), t1.getPointA())) {
            return new Edge(t1.getPointC(), t1.getPointA());
        }
        return null;
    }

    public void drawOutline(Canvas canvas, float zoomLevel) {
        if (!allVerticesOnBorder()) {
            // Dividing by the zoom keeps dashes and strokes a constant size once the canvas is
            // scaled; at zoom 2 the dash is 4, the gap 8 and the width 0.4.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{dashLength / zoomLevel, dashLength * 2 / zoomLevel}, 0));
            dashPaint.setStrokeWidth(lineWidth / zoomLevel);
            drawEdge(canvas, pointA, pointB, false);
            drawEdge(canvas, pointB, pointC, false);
            drawEdge(canvas, pointC, pointA, false);
        } else if (!fillDisabled) {
            fillPaint.setStrokeWidth(lineWidth / zoomLevel);
            // The alpha is reapplied on every fill, on top of the mask colour set in the
            // constructor.
            fillPaint.setAlpha(Tools.getMaskAlpha());
            trianglePath.reset();
            trianglePath.moveTo(pointA.getX(), pointA.getY());
            trianglePath.lineTo(pointB.getX(), pointB.getY());
            trianglePath.lineTo(pointC.getX(), pointC.getY());
            trianglePath.close();
            canvas.drawPath(trianglePath, fillPaint);
        }
    }

    public void drawTexture(Canvas canvas, Bitmap.Config config) {
        Matrix matrix = new Matrix();
        float[] pointsRectangle = new float[]{pointA.getX() - minX, pointA.getY() - minY, pointB.getX() - minX, pointB.getY() - minY, pointC.getX() - minX, pointC.getY() - minY};
        float[] pointsTriangle = new float[]{pointA.getXInit(), pointA.getYInit(), pointB.getXInit(), pointB.getYInit(), pointC.getXInit(), pointC.getYInit()};
        Bitmap bm = getCroppedBitmap(config);
        // The affine map sends the three current vertex positions, in crop coordinates, to their
        // initial positions.
        matrix.setPolyToPoly(pointsRectangle, 0, pointsTriangle, 0, 3);
        //scaling to avoid inaccuracies around the edges
        matrix.preScale(((float) bm.getWidth() + 3) / (float) bm.getWidth(), ((float) bm.getHeight() + 3) / (float) bm.getHeight(), bm.getWidth() / 2, bm.getHeight() / 2);
        // The 3-pixel enlargement about the crop centre, for example factors 1.03 and 1.0375 for a
        // 100x80 crop, makes neighbouring triangles overlap slightly.
        canvas.drawBitmap(bm, matrix, bitmapPaint);
    }

    public void setFillDisabled(boolean fillDisabled) {
        this.fillDisabled = fillDisabled;
    }

    public boolean hasVertex(Point p) {
        return p.equals(pointA) || p.equals(pointB) || p.equals(pointC);
    }

    public boolean hasEdge(Point a, Point b) {
        // Only checks membership, so passing the same vertex twice also returns true.
        return hasVertex(a) && hasVertex(b);
    }

    /**
     * Sums the absolute slopes of the two edges from the unshared vertex to the edge's ends and
     * returns the arctangent in radians, within [0, π/2). Without an unshared vertex the result is
     * atan(0) = 0.
     */
    public double getAngle(Edge e1) {
        float slope1 = 0;
        float slope2 = 0;
        Point unsharedPoint = getUnsharedVertex(e1);
        if (unsharedPoint != null) {
            Edge e2 = new Edge(unsharedPoint, e1.start);
            slope1 = Math.abs(e2.getSlope());
            e2 = new Edge(unsharedPoint, e1.end);
            slope2 = Math.abs(e2.getSlope());
        }
        return Math.atan(slope1 + slope2);
    }

    /**
     * Intersects the perpendicular bisectors of two sides. A zero slope from slopeTo makes 0 -
     * 1/slope infinite, so the bisector of CA replaces that side's bisector.
     */
    public Point getCircumcenter() {
        Point ab = pointA.midpoint(pointB);
        Point bc = pointB.midpoint(pointC);
        float oppositeabslope = 0 - (1 / pointA.slopeTo(pointB));
        if (Float.isInfinite(oppositeabslope)) {
            ab = pointC.midpoint(pointA);
            oppositeabslope = 0 - (1 / pointC.slopeTo(pointA));
        }
        float oppositebcslope = 0 - (1 / pointB.slopeTo(pointC));
        if (Float.isInfinite(oppositebcslope)) {
            bc = pointC.midpoint(pointA);
            oppositebcslope = 0 - (1 / pointC.slopeTo(pointA));
        }
        float abIntercept = ab.getY() - oppositeabslope * ab.getX();
        float bcIntercept = bc.getY() - oppositebcslope * bc.getX();
        // For lines y = m1·x + b1 and y = m2·x + b2, they meet at x = (b1 - b2) / (m2 - m1);
        // parallel bisectors make this divide by zero.
        float x = (abIntercept - bcIntercept) / (oppositebcslope - oppositeabslope);
        float y = oppositeabslope * x + abIntercept;
        return new Point(x, y, true);
    }

    public void setBitmap(Bitmap bitmap) {
        // The crop box from the constructor is kept; only the source pixels change.
        clearCache();
        this.bitmap = bitmap;
        shader = new BitmapShader(this.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        texturePaint.setShader(shader);
    }

    public boolean isWithinCircumcircle(Point point) {
        if (point == null) {
            return false;
        }
        Point pointD = getCircumcenter();
        // The radius is measured from vertex A to the centre.
        return point.isWithin(pointD, pointA.distanceTo(pointD));
    }

    public boolean allVerticesOnBorder() {
        return pointA.isFixed() && pointB.isFixed() && pointC.isFixed();
    }

    public boolean containsPoint(Point p) {
        boolean b1 = crossProduct(p, pointA, pointB) < 0;
        boolean b2 = crossProduct(p, pointB, pointC) < 0;
        boolean b3 = crossProduct(p, pointC, pointA) < 0;

        // Inside means all three signs agree, which holds for either vertex winding. For A(0,0),
        // B(4,0), C(0,4) and p(1,1), the products are 4, 8 and 4, all false, so p is inside. A
        // point exactly on an edge gives 0, which breaks the agreement and counts as outside.
        return b1 == b2 && b2 == b3;
    }

    @Override
    protected Object clone() {
        return copy();
    }

    public Point getPointA() {
        return pointA;
    }

    public Point getPointB() {
        return pointB;
    }

    public Point getPointC() {
        return pointC;
    }

    public void clearCache() {
        // The next drawTexture call rebuilds the crop from the current bitmap.
        croppedBitmap = null;
    }

    @Override
    public String toString() {
        return pointA + " " + pointB + " " + pointC;
    }

}
