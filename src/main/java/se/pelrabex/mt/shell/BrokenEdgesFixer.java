/*
 * Repositions the edges on the selected binder page whose end control points have drifted away
 * from their vertices. findBrokenEdges collects each edge whose first or last control point lies
 * outside its vertex bounds grown by EXPAND_PX. fixModel then searches for one offset shared by
 * all those edges: a coarse pass in steps of 100 over the whole model extent, then a fine pass in
 * steps of 1 around the coarse result. Each broken edge is shifted by that offset, its endpoints
 * are recomputed against the vertex outlines and it is saved, and finally the model's
 * last-modified time is set.
 */
package se.pelrabex.mt.shell;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;

public class BrokenEdgesFixer {

	/**
	 * Margin in pixels around a vertex's bounds within which an endpoint still counts as attached.
	 */
	private static final int EXPAND_PX = 5;

	private static final Logger LOG = Logger.getLogger(BrokenEdgesFixer.class.getName());

	private final MTStore store = ExtensionFramework.getStore();
	private final Shell shell;
	private ServiceRegistration<?> sr;

	public BrokenEdgesFixer(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Edges are fixed only when a Binder service exists, a page is selected and its content is a
	 * model; every other case just prints a message.
	 */
	public void run() {
		Binder binder = ExtensionFramework.getService(Binder.class);
		if (binder != null) {
			binder.getSelectedPage().ifPresentOrElse(page -> {
				Object content = page.getContent();
				if (content instanceof MTCompleteModel) {
					fixModel((MTCompleteModel) content);
				} else {
					System.out.println("Content is not a model");
				}
			}, () -> {
				System.out.println("Content is not a model");
			});
		} else {
			System.out.println("Binder is null");
		}
	}

	private void fixModel(MTCompleteModel model) {
		List<BrokenEdge> broken = findBrokenEdges(model);

		Rectangle bounds = model.getBounds();
		// The right and bottom extents of the model bound the offsets tried in each direction. For
		// example, bounds (10,20,300,200) give a window from (-310,-220) to (310,220).
		int width = bounds.x + bounds.width;
		int height = bounds.y + bounds.height;

		MovementWindow largeWindow = new MovementWindow(-width, -height, width, height);
		Point bestOffset = findBestOffset(broken, largeWindow, 100);

		// The ±110 px window reaches past the neighbouring coarse grid points, which lie 100
		// apart, so the fine pass also covers the space between them.
		MovementWindow smallWindow = new MovementWindow(bestOffset.x - 110, bestOffset.y -110, bestOffset.x + 110, bestOffset.y + 110);
		bestOffset = findBestOffset(broken, smallWindow, 1);

		for (BrokenEdge edge : broken) {
			edge.adjust(bestOffset.x, bestOffset.y);
		}
		// Only the model's timestamp is updated here, because each edge is saved inside adjust.
		model.setLastModified(new Date());
	}

	/**
	 * Brute-force grid search over dx and dy, from the window minimum up to but excluding its
	 * maximum. Each offset is scored by summing every edge's distance to its nearest optimal
	 * points, and the first offset with a strictly smaller sum is kept. With no edges every sum is
	 * 0, so the first grid point wins; an empty window returns (0,0).
	 */
	private Point findBestOffset(Collection<BrokenEdge> edges, MovementWindow window, int stepSize) {
		long minDistance = Long.MAX_VALUE;
		Point foundOffset = new Point(0, 0);
		for (int dx = window.mindx; dx < window.maxdx; dx += stepSize) {
			for (int dy = window.mindy; dy < window.maxdy; dy += stepSize) {
				long distance = 0L;
				for (BrokenEdge edge : edges) {
					distance += edge.minDistFromOptimal(dx, dy);
				}
				if (distance < minDistance) {
					foundOffset = new Point(dx, dy);
					minDistance = distance;
				}
			}
		}
		return foundOffset;
	}

	private List<BrokenEdge> findBrokenEdges(MTCompleteModel model) {
		List<BrokenEdge> brokenEdges = new ArrayList<BrokenEdge>();
		for (MTCompleteEdge edge : model.getEdges()) {
			MTCompleteVertex from = edge.getFrom();
			MTCompleteVertex to = edge.getTo();
			
			Rectangle fb = expand(from.getBounds());
			Rectangle tb = expand(to.getBounds());
			Point first = edge.getPath().getFirstControlPoint();
			Point last = edge.getPath().getLastControlPoint();
			// An edge is intact only when its first point lies in the grown bounds of the from
			// vertex and its last point lies in those of the to vertex.
			if (fb.contains(first) && tb.contains(last)) {
				continue;
			} else {
				brokenEdges.add(new BrokenEdge(edge));
			}
		}
		return brokenEdges;
	}

	/**
	 * Grows the rectangle by EXPAND_PX on every side, so (10,10,20,20) becomes (5,5,30,30).
	 */
	private Rectangle expand(Rectangle rect) {
		return new Rectangle(rect.x - EXPAND_PX,
							 rect.y - EXPAND_PX,
							 rect.width + EXPAND_PX * 2,
							 rect.height + EXPAND_PX * 2);
	}

	private static class BrokenEdge {
		private final MTCompleteEdge edge;

		/**
		 * Side midpoints of each vertex's bounds, computed once when the edge is found broken.
		 */
		private final List<Point> optimalStartPositions;
		private final List<Point> optimalEndPositions;

		public BrokenEdge(MTCompleteEdge edge) {
			this.edge = edge;
			optimalStartPositions = getOptimalPositions(edge.getFrom().getBounds());
			optimalEndPositions = getOptimalPositions(edge.getTo().getBounds());
		}

		/**
		 * Shifts every control point by the offset and writes the points back. The path then
		 * recomputes its endpoints against the vertex outline shapes before the edge is saved, and
		 * a failed save is rethrown as an unchecked exception.
		 */
		public void adjust(int dx, int dy) {
			List<Point> points = edge.getPath().getControlPoints();
			points.forEach(p -> p.setLocation(p.x + dx, p.y + dy));
			edge.getPath().setControlPoints(points);

			Drawable fromDrawable = edge.getFrom().getDrawable();
			Shape oldFrom = fromDrawable.getOutline(edge.getFrom().getBounds());

			Drawable toDrawable = edge.getTo().getDrawable();
			Shape oldTo = toDrawable.getOutline(edge.getTo().getBounds());

			edge.getPath().updateEndpoints(edge.getPath().getControlPoints(), oldFrom, oldTo, null);
			try {
				edge.save();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Score for one offset: the rounded distance from the shifted first point to the nearest
		 * source midpoint, plus that from the shifted last point to the nearest target midpoint.
		 */
		public int minDistFromOptimal(int dx, int dy) {
			return findClosestDistance(edge.getPath().getFirstControlPoint(), dx, dy, optimalStartPositions) +
					findClosestDistance(edge.getPath().getLastControlPoint(), dx, dy, optimalEndPositions);
		}

		/**
		 * Adds the offset to the passed Point object itself before measuring.
		 */
		private static int findClosestDistance(Point from, int dx, int dy, Collection<Point> to) {
			from.x += dx;
			from.y += dy;
			return findClosestDistance(from, to);
		}

		private static int findClosestDistance(Point from, Collection<Point> to) {
			double min = Double.MAX_VALUE;
			for (Point other : to) {
				min = Math.min(min,  from.distance(other));
			}
			// Rounds the smallest distance to a whole pixel, so 3.6 becomes 4.
			return (int) Math.abs(Math.round(min));
		}

		/**
		 * The order is left, top, right, bottom midpoint; for example, bounds (0,0,40,20) give
		 * (0,10), (20,0), (40,10) and (20,20).
		 */
		private List<Point> getOptimalPositions(Rectangle bounds) {
			List<Point> positions = new ArrayList<>();
			positions.add(new Point(bounds.x, bounds.y + bounds.height / 2));
			positions.add(new Point(bounds.x + bounds.width / 2, bounds.y));
			positions.add(new Point(bounds.x + bounds.width, bounds.y + bounds.height / 2));
			positions.add(new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height));
			return positions;
		}
	}

	private static final int STEP_SIZE = 10;

	/**
	 * Offsets that findBestOffset scans, with the minimum included and the maximum excluded.
	 */
	private static class MovementWindow {
		public final int mindx;
		public final int mindy;
		public final int maxdx;
		public final int maxdy;

		public MovementWindow(int x0, int y0, int x1, int y1) {
			mindx = x0;
			mindy = y0;
			maxdx = x1;
			maxdy = y1;
		}
	}
}
