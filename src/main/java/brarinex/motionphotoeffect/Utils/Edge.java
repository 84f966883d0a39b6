/*
 * Holds a segment as two point references; getSlope divides rise by run, and equals treats an edge
 * and its reverse as the same segment.
 */
package brarinex.motionphotoeffect.Utils;

/**
 * A segment between two points.
 */
public class Edge {

    public Point start;
    public Point end;

    public Edge(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public float getSlope() {
        return (end.getY() - start.getY()) / (end.getX() - start.getX());
    }

    @Override
    public boolean equals(Object o) {
        Edge e1 = (Edge) o;
        return (e1.start.equals(start) || e1.start.equals(end)) && (e1.end.equals(start) || e1.end.equals(end));
    }

}
