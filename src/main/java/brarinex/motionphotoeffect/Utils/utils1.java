package brarinex.motionphotoeffect.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class utils1 {
	/**
	 * Copy-on-write lists give snapshot iterators, so triangles can be added or removed while
	 * another loop walks them.
	 */
	private List<utils2> points = new CopyOnWriteArrayList<utils2>();
	private List<utils4> triangles = new CopyOnWriteArrayList<utils4>();
	private Bitmap bitmap;

	public utils1(final Bitmap bitmap) {
		this.bitmap = bitmap;
		// The mesh starts from the triangles utils4.createTriangles builds for the bitmap; points
		// are inserted into it.
		triangles.addAll(utils4.createTriangles(bitmap));
	}

	/**
	 * Replaces a and b with the two triangles across their other diagonal. Returned order matters:
	 * index 0 holds shared.start, index 1 holds shared.end.
	 */
	private List<utils4> splitTriangle(final utils4 a, final utils4 b) {
		final List<utils4> triangles = new CopyOnWriteArrayList<utils4>();
		this.triangles.remove(a);
		this.triangles.remove(b);
		a.clearCache();
		b.clearCache();

		final utils5 shared = a.getSharedEdge(b);
		final utils2 sharedA = a.getUnsharedVertex(shared);
		final utils2 sharedB = b.getUnsharedVertex(shared);

		final utils4 a1 = new utils4(bitmap, sharedA, shared.start, sharedB);
		final utils4 a2 = new utils4(bitmap, sharedA, shared.end, sharedB);
		this.triangles.add(a1);
		this.triangles.add(a2);
		triangles.add(a1);
		triangles.add(a2);
		return triangles;
	}

	/**
	 * Returns the first other triangle holding the edge, or null on the mesh boundary.
	 */
	private utils4 findNeighbor(final utils4 t, final utils5 edge) {
		for (final utils4 triangle : triangles) {
			if (!triangle.equals(t) && triangle.hasEdge(edge.start, edge.end)) {
				return triangle;
			}
		}
		return null;
	}

	// If the triangle and its neighbour across the given edge are not locally
	// Delaunay, flip the shared edge and check the resulting edges again.
	private void legalizeEdge(final utils2 distortedPoint, final utils4 t1, final utils5 ab) {
		final utils4 t2 = findNeighbor(t1, ab);
		if (t2 != null) {
			final utils2 c = t2.getUnsharedVertex(ab);
			// Flip when c lies in t1's circumcircle or the two angles opposite the edge sum past
			// pi.
			final double alpha = t1.getAngle(ab) + t2.getAngle(ab);
			final Boolean isIn = isInCircumcircle(t1, c);

			if (isIn || alpha > Math.PI) {
				// With t2 first, the new diagonal runs from c to distortedPoint.
				final List<utils4> replacement = splitTriangle(t2, t1);
				final utils5 newEdge = new utils5(distortedPoint, c);
				// re-legalize
				final utils2 newPointA = replacement.get(0).getUnsharedVertex(newEdge);
				final utils2 newPointB = replacement.get(1).getUnsharedVertex(newEdge);
				legalizeEdge(distortedPoint, replacement.get(0), new utils5(newPointA, c));
				legalizeEdge(distortedPoint, replacement.get(1), new utils5(c, newPointB));
			}
		}
	}

	private boolean isInCircumcircle(final utils4 t, final utils2 c) {
		return Boolean.valueOf(t.isWithinCircumcircle(c));
	}

	public Bitmap render(final Bitmap.Config bitmapConfig) {
		final Bitmap bitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), bitmapConfig);
		final Canvas canvas = new Canvas(bitmap);

		for (final utils4 triangle : getTriangles()) {
			// Only triangles passing allVerticesOnBorder are textured; other areas keep the new
			// bitmap's initial pixels.
			if (triangle.allVerticesOnBorder()) {
				triangle.drawTexture(canvas, bitmapConfig);
			}
		}
		return bitmap;
	}

	public void release() {
		for (final utils4 triangle : triangles) {
			triangle.clearCache();
		}
		// Only a hint; collection is not guaranteed.
		System.gc();
	}

	public void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
		// Every triangle must share the new bitmap, or textures sample the old one.
		for (final utils4 triangle : triangles) {
			triangle.setBitmap(bitmap);
		}
	}

	public void removePoints(final List<utils2> removedPoints) {
		// Matching uses utils2.equals, so any point at the same coordinates or with the same
		// nonzero id is removed too.
		points.removeAll(removedPoints);
		rebuild();
	}

	public void addPoint(final utils2 point) {
		// Kept even when no triangle encloses it; the mesh is then unchanged.
		points.add(point);

		utils4 enclosingTriangle = null;
		for (final utils4 triangle : triangles) {
			// The first match wins, so a point on a shared edge goes to whichever triangle comes
			// first.
			if (triangle.containsPoint(point)) {
				enclosingTriangle = triangle;
				break;
			}
		}

		if (enclosingTriangle != null) {
			final utils4 ab = new utils4(bitmap, enclosingTriangle.getPointA(),
					enclosingTriangle.getPointB(), point);
			final utils4 bc = new utils4(bitmap, enclosingTriangle.getPointB(),
					enclosingTriangle.getPointC(), point);
			final utils4 ca = new utils4(bitmap, enclosingTriangle.getPointC(),
					enclosingTriangle.getPointA(), point);

			triangles.add(ab);
			triangles.add(bc);
			triangles.add(ca);
			// Its vertices are still read below, after removal.
			triangles.remove(enclosingTriangle);

			legalizeEdge(point, ab, new utils5(enclosingTriangle.getPointA(), enclosingTriangle.getPointB()));
			legalizeEdge(point, bc, new utils5(enclosingTriangle.getPointB(), enclosingTriangle.getPointC()));
			legalizeEdge(point, ca, new utils5(enclosingTriangle.getPointC(), enclosingTriangle.getPointA()));
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public List<utils4> getTriangles() {
		return triangles;
	}

	public List<utils2> getPoints() {
		return points;
	}


	public void rebuild() {
		// Copied first because addPoint appends to points, which is cleared next. Points are
		// reinserted in their original order.
		List<utils2> oldPoints = new CopyOnWriteArrayList<utils2>(points);
		triangles.clear();
		points.clear();
		triangles.addAll(utils4.createTriangles(bitmap));
		for (utils2 point : oldPoints) {
			addPoint(point);
		}
	}

	public void resetPoints(){
		for (utils2 point : getPoints()) {
		    // Fixed points keep their stored initial position.
		    if(!point.isFixed()) {
                point.setInitPosition(point.getX(), point.getY());
            }
		}
	}


}
