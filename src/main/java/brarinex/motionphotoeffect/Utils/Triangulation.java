/*
 * Keeps a triangle mesh over a bitmap. It starts from the triangles Triangle.createTriangles gives
 * for the bitmap and inserts points one by one: the triangle containing a point is split into
 * three, then edges are flipped recursively while the circumcircle or angle test fails. Points and
 * triangles live in CopyOnWriteArrayLists, so the loops here iterate over snapshots while the
 * lists are being changed. Removing points rebuilds the whole mesh from the remaining points in
 * their original order, and render draws the mesh's textured triangles into a new bitmap.
 */
package brarinex.motionphotoeffect.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Triangulation {
	private List<Point> points = new CopyOnWriteArrayList<Point>();
	private List<Triangle> triangles = new CopyOnWriteArrayList<Triangle>();
	private Bitmap bitmap;

	public Triangulation(final Bitmap bitmap) {
		this.bitmap = bitmap;
		// The mesh starts from the triangles Triangle.createTriangles builds for the bitmap; points
		// are inserted into it.
		triangles.addAll(Triangle.createTriangles(bitmap));
	}

	/**
	 * Performs an edge flip: the two triangles sharing an edge are replaced by two triangles
	 * sharing the edge between their unshared vertices. The first result uses shared.start and the
	 * second uses shared.end. Caches are cleared on the discarded triangles.
	 */
	private List<Triangle> splitTriangle(final Triangle a, final Triangle b) {
		final List<Triangle> triangles = new CopyOnWriteArrayList<Triangle>();
		this.triangles.remove(a);
		this.triangles.remove(b);
		a.clearCache();
		b.clearCache();

		final Edge shared = a.getSharedEdge(b);
		final Point sharedA = a.getUnsharedVertex(shared);
		final Point sharedB = b.getUnsharedVertex(shared);

		final Triangle a1 = new Triangle(bitmap, sharedA, shared.start, sharedB);
		final Triangle a2 = new Triangle(bitmap, sharedA, shared.end, sharedB);
		this.triangles.add(a1);
		this.triangles.add(a2);
		triangles.add(a1);
		triangles.add(a2);
		return triangles;
	}

	/**
	 * Linear scan that relies on Triangle.equals to skip t itself; returns null when the edge has
	 * no other triangle, which stops legalization there.
	 */
	private Triangle findNeighbor(final Triangle t, final Edge edge) {
		for (final Triangle triangle : triangles) {
			if (!triangle.equals(t) && triangle.hasEdge(edge.start, edge.end)) {
				return triangle;
			}
		}
		return null;
	}

	// If the triangle and its neighbour across the given edge are not locally
	// Delaunay, flip the shared edge and check the resulting edges again.
	private void legalizeEdge(final Point distortedPoint, final Triangle t1, final Edge ab) {
		final Triangle t2 = findNeighbor(t1, ab);
		if (t2 != null) {
			final Point c = t2.getUnsharedVertex(ab);
			// A flip happens when c lies in t1's circumcircle or the two getAngle values for the
			// edge sum to more than pi.
			final double alpha = t1.getAngle(ab) + t2.getAngle(ab);
			final boolean isIn = isInCircumcircle(t1, c);

			if (isIn || alpha > Math.PI) {
				final List<Triangle> replacement = splitTriangle(t2, t1);
				final Edge newEdge = new Edge(distortedPoint, c);
				// re-legalize
				final Point newPointA = replacement.get(0).getUnsharedVertex(newEdge);
				final Point newPointB = replacement.get(1).getUnsharedVertex(newEdge);
				legalizeEdge(distortedPoint, replacement.get(0), new Edge(newPointA, c));
				legalizeEdge(distortedPoint, replacement.get(1), new Edge(c, newPointB));
			}
		}
	}

	private boolean isInCircumcircle(final Triangle t, final Point c) {
		return t.isWithinCircumcircle(c);
	}

	public Bitmap render(final Bitmap.Config bitmapConfig) {
		// The output has the source bitmap's size and the requested config.
		final Bitmap bitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), bitmapConfig);
		final Canvas canvas = new Canvas(bitmap);

		for (final Triangle triangle : getTriangles()) {
			// Only triangles for which allVerticesOnBorder returns true are drawn.
			if (triangle.allVerticesOnBorder()) {
				triangle.drawTexture(canvas, bitmapConfig);
			}
		}
		return bitmap;
	}

	public void release() {
		for (final Triangle triangle : triangles) {
			triangle.clearCache();
		}
		System.gc();
	}

	public void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
		for (final Triangle triangle : triangles) {
			// Every triangle gets the new bitmap too, so textures and later inserts use the same
			// image.
			triangle.setBitmap(bitmap);
		}
	}

	public void removePoints(final List<Point> removedPoints) {
		// Matching uses Point.equals, so any point at the same coordinates or with the same
		// nonzero id is removed too.
		points.removeAll(removedPoints);
		rebuild();
	}

	public void addPoint(final Point point) {
		// The point is recorded even when no triangle contains it; in that case the mesh is left
		// unchanged.
		points.add(point);

		Triangle enclosingTriangle = null;
		for (final Triangle triangle : triangles) {
			if (triangle.containsPoint(point)) {
				enclosingTriangle = triangle;
				break;
			}
		}

		if (enclosingTriangle != null) {
			final Triangle ab = new Triangle(bitmap, enclosingTriangle.getPointA(),
					enclosingTriangle.getPointB(), point);
			final Triangle bc = new Triangle(bitmap, enclosingTriangle.getPointB(),
					enclosingTriangle.getPointC(), point);
			final Triangle ca = new Triangle(bitmap, enclosingTriangle.getPointC(),
					enclosingTriangle.getPointA(), point);

			triangles.add(ab);
			triangles.add(bc);
			triangles.add(ca);
			// The enclosing triangle is removed after its three replacements are added; then each
			// of its original edges is checked against the triangle across it.
			triangles.remove(enclosingTriangle);

			legalizeEdge(point, ab, new Edge(enclosingTriangle.getPointA(), enclosingTriangle.getPointB()));
			legalizeEdge(point, bc, new Edge(enclosingTriangle.getPointB(), enclosingTriangle.getPointC()));
			legalizeEdge(point, ca, new Edge(enclosingTriangle.getPointC(), enclosingTriangle.getPointA()));
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public List<Triangle> getTriangles() {
		return triangles;
	}

	public List<Point> getPoints() {
		return points;
	}


	public void rebuild() {
		// A copy is taken first because points is cleared, and addPoint then adds each point back
		// to it.
		List<Point> oldPoints = new CopyOnWriteArrayList<Point>(points);
		triangles.clear();
		points.clear();
		triangles.addAll(Triangle.createTriangles(bitmap));
		for (Point point : oldPoints) {
			addPoint(point);
		}
	}

	public void resetPoints(){
		for (Point point : getPoints()) {
		    // Non-fixed points take their current position as their new start position; fixed
		    // points keep theirs.
		    if(!point.isFixed()) {
                point.setInitPosition(point.getX(), point.getY());
            }
		}
	}


}
