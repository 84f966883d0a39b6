/*
 * A mesh control point that carries a current position, a start position and an end position, plus
 * an id, a fixed flag and a selected flag. Points are drawn on a canvas as a circle, and as a line
 * with an arrow head from the current to the end position. Parcelable writes only the id, current
 * position, fixed flag and end position, so a point read back takes its start position from its
 * current one. The class also holds the SQL strings for the point table and geometry helpers
 * (slope, distance, midpoint, scaling).
 */
package brarinex.motionphotoeffect.Utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

public class Point implements Parcelable, Cloneable{

    /**
     * Schema string for the point table; each row refers to a tb_projeto row through id_projeto
     * and stores the start and end coordinates plus an integer flag.
     */
    public static String CREATE_TABLE = "CREATE TABLE tb_ponto(id INTEGER PRIMARY KEY,id_projeto INTEGER NOT NULL,xInit REAL NOT NULL,yInit REAL NOT NULL,xFim REAL NOT NULL,yFim REAL NOT NULL,estatico INTEGER NOT NULL, FOREIGN KEY(id_projeto) REFERENCES tb_projeto(id))";
    public static String DROP_TABLE = "DROP TABLE IF EXISTS tb_ponto";

    private float x;
    private float y;
    private float xInit;
    private float yInit;
    private float xFim;
    private float yFim;
    private boolean fixed = false;
    private long id;
    private boolean selected = false;

    /**
     * Each point owns its paints, and every draw call changes their colour, alpha and width before
     * drawing, so no style carries over between calls in a way callers can rely on.
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sizes are in canvas units and are divided by the view scale so marks keep a similar size on
     * screen when zoomed.
     */
    private static float POINT_RADIUS = 4.8f;
    private static float LINE_WIDTH = 3.2f;

    /**
     * The start position is set to the current position; the point begins as not fixed.
     */
    public Point(final float x, final float y, final float xFim, final float yFim) {
        this.x = x;
        this.y = y;
        this.xFim = xFim;
        this.yFim = yFim;
        this.xInit = x;
        this.yInit = y;
        this.fixed = false;
        initPaints();
    }

    /**
     * All three positions start at the same coordinates, so the point has no motion until
     * setEndPosition is called.
     */
    public Point(final float x, final float y, final boolean fixed) {
        this.x = x;
        this.y = y;
        this.xFim = x;
        this.yFim = y;
        this.xInit = x;
        this.yInit = y;
        this.fixed = fixed;
        initPaints();
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; the start position is not
     * stored, so it is reset to the current position.
     */
    public Point(Parcel in){
        this.id = in.readLong();
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.fixed = in.readInt() == 1;
        this.xFim = in.readFloat();
        this.yFim = in.readFloat();
        this.xInit = x;
        this.yInit = y;
        initPaints();
    }

    private void initPaints(){
        // Create a paint for drawing points
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(2f);
    }

    /**
     * Obtain the slope between this and the other point
     */
    public float slopeTo(final Point other) {
        // Uses float division, so a vertical pair gives an infinite slope and two coincident
        // points give NaN.
        return (other.getY() - y) / (other.getX() - x);
    }


    @Override
    protected Object clone() {
        return copy();
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares its Paint objects with the original
     * and drawing one restyles the other.
     */
    protected Point copy() {
        try {
            return (Point) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Multiplies both the current and end positions; the start position becomes the scaled current
     * position and the selected flag is not carried over. Example: factor 2 turns current (3,4),
     * end (5,6) into current (6,8), end (10,12).
     */
    public Point scale(final float factor) {
        final Point result = new Point(x*factor, y*factor, xFim*factor, yFim*factor);
        result.setId(id);
        result.fixed = fixed;
        return result;
    }

    public void setInitPosition(final float x, final float y) {
        this.xInit = x;
        this.yInit = y;
    }

    public void setId(long id){
        this.id = id;
    }

    public void drawPoint(Canvas paramCanvas, int markAlpha, float scale) {
        fillPaint.setAlpha(markAlpha);
        if(selected){
            fillPaint.setColor(Color.GRAY);
        } else {
            fillPaint.setColor(isFixed()?Color.RED:Color.BLUE);
        }
        // Example: at scale 2 the radius is 4.8/2 = 2.4; at scale 4, 1.2 falls below the floor of
        // 1.6, so 1.6 is used. Selected points are drawn at twice that radius.
        float smallerRadius = Math.max(POINT_RADIUS / scale, POINT_RADIUS/3);
        float largerRadius = selected ? smallerRadius*2:smallerRadius;
        paramCanvas.drawCircle(getX(), getY(), largerRadius, fillPaint);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Inclusive test: a point exactly at the radius counts as within.
     */
    public boolean isWithin(final Point other, final double radius) {
        return other.distanceTo(this) <= radius;
    }

    public double distanceTo(final Point other) {
        final float ax = other.getX() - this.getX();
        final float ay = other.getY() - this.getY();
        return Math.sqrt(ax * ax + ay * ay);
    }

    public long getId() {
        return id;
    }

    /**
     * Giving a point an end position always clears its fixed flag.
     */
    public void setEndPosition(float xFim, float yFim) {
        this.xFim = xFim;
        this.yFim = yFim;
        this.fixed = false;
    }

    public void drawLine(Canvas paramCanvas, int markAlpha, float scale) {
        strokePaint.setAlpha(markAlpha);
        if(selected){
            strokePaint.setColor(Color.GRAY);
            // Selected lines use width max(3.2/scale, 1.6); unselected lines use half that,
            // max(1.6/scale, 0.8).
            strokePaint.setStrokeWidth(Math.max(LINE_WIDTH / scale, LINE_WIDTH/2));
        } else {
            strokePaint.setColor(isFixed() ? Color.RED : Color.YELLOW);
            strokePaint.setStrokeWidth(Math.max(LINE_WIDTH/2 / scale, LINE_WIDTH/4));
        }
        float startX = getX();
        float startY = getY();
        float endX = getXFim();
        float endY = getYFim();
        paramCanvas.drawLine(startX, startY, endX, endY, strokePaint);

        // Arrow head: base near the end of the line, widened perpendicular to it
        float x = endX - startX;
        // reduceStartBy is desiredLength divided by the line length, so the arrow base sits
        // desiredLength before the end. Adding and subtracting (reduceStartBy*y, reduceStartBy*x)
        // moves it sideways by the same length. Example: from (0,0) to (100,0) at scale 1 gives
        // the head (92,-8), (100,0), (92,8). When start and end coincide the distance is 0 and the
        // coordinates become NaN.
        float y = endY - startY;
        double distance = Math.sqrt((x*x)+(y*y));
        // Arrow length is 8 at scale 1, shrinks as the view zooms in and never goes below 4.
        float desiredLength = Math.max(8/scale, 4);
        float reduceStartBy = (float) (1.0/(distance/desiredLength));
        float xShift = startX + (1-reduceStartBy)*x;
        float yShift = startY + (1-reduceStartBy)*y;
        float xReverseShift = startX + (1-reduceStartBy)*x;
        float yReverseShift = startY + (1-reduceStartBy)*y;
        float x1 = reduceStartBy*y;
        float y1 = reduceStartBy*x;
        xShift+=x1;
        yShift-=y1;
        xReverseShift-=x1;
        yReverseShift+=y1;
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(xShift, yShift);
        p.lineTo(endX, endY);
        p.lineTo(xReverseShift, yReverseShift);
        strokePaint.setStyle(Paint.Style.FILL);
        p.close();
        paramCanvas.drawPath(p, strokePaint);
    }

    /**
     * For the two input points, create a new point that lies directly in between them.
     */
    public Point midpoint(final Point other) {
        // Midpoints are created as fixed points.
        return new Point((other.getX() + this.getX()) / 2f,
                (other.getY() + this.getY()) / 2f, true);
    }

    public float getXInit() {
        return xInit;
    }

    public float getYInit() {
        return yInit;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getXFim() {
        return xFim;
    }

    public float getYFim() {
        return yFim;
    }

    @Override
    public boolean equals(final Object object) {
        // Points match if they are the same object, have identical coordinates, or share a nonzero
        // id. A non-Point argument throws ClassCastException, and null throws NullPointerException
        // at the field access.
        final Point other = (Point) object;
        return super.equals(object)
                || (x == other.x && y == other.y)
                || (id != 0 && id == other.id);
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        // Example output: "P3: (1.0,2.0)".
        return "P" + id + ": (" + getX() + "," + getY() + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the format read by Point(Parcel).
        dest.writeLong(id);
        dest.writeFloat(x);
        dest.writeFloat(y);
        // The flag is written as 1 or 0 to match the reader's == 1 test.
        dest.writeInt(fixed?1:0);
        dest.writeFloat(xFim);
        dest.writeFloat(yFim);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Raw-typed creator whose generic-looking create methods are bridged through createFromParcel
     * and newArray.
     */
    public static final Creator CREATOR = new PointCreator();

    static class PointCreator implements Parcelable.Creator{
        public Point create(Parcel in){
            return new Point(in);
        }
        public Point[] createArray(int size){
            return new Point[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    }
}
