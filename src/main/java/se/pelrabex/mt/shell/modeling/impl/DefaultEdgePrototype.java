package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;

/**
 * The edge the user is drawing: the first click picks the start vertex, further clicks on empty canvas add
 * bends, and a click on another vertex closes it. Bends line up with the other edges' points when close.
 */
public class DefaultEdgePrototype implements EdgePrototype {

    private static final int ALIGN_THRESHOLD = 6;

    private final ModelingModel model;
    private final EdgeRouter router;
    private final List<Point[]> otherSegments;

    private MTCompleteVertex from;
    private MTCompleteVertex to;
    private MTCompleteVertex toCandidate;
    private final List<Point> points = new ArrayList<>();
    private Point currentPoint;
    private boolean keepPlacing;

    /**
     * @param model the model the edge is drawn in
     * @param router the router that lays out the edge, or null for straight lines
     * @param otherSegments the segments of the other edges, as pairs of points
     */
    public DefaultEdgePrototype(ModelingModel model, EdgeRouter router, List<Point[]> otherSegments) {
        this.model = model;
        this.router = router;
        this.otherSegments = otherSegments;
    }

    @Override
    public MTCompleteVertex getFromVertex() {
        return from;
    }

    @Override
    public MTCompleteVertex getToVertex() {
        return to;
    }

    /** Returns the vertex under the mouse that would end the edge, or null. */
    public MTCompleteVertex getToVertexCandidate() {
        return toCandidate;
    }

    /** Returns the point the mouse is at, or null. */
    public Point getCurrentPoint() {
        return currentPoint;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    @Override
    public List<Point> getPoints(MTCompleteVertex target) {
        Shape fromShape = outline(from);
        Shape toShape = outline(target);
        if (router != null) {
            return new ArrayList<>(router.getDefaultControlPoints(fromShape, toShape));
        }
        List<Point> result = new ArrayList<>();
        result.add(center(from));
        result.add(center(target));
        return result;
    }

    /** Moves the open end of the edge to the point, over the given vertex or null. */
    public void setCurrentPoint(Point p, MTCompleteVertex vertex) {
        currentPoint = new Point(p);
        if (vertex == null && !points.isEmpty()) {
            align(currentPoint);
        }
        toCandidate = vertex != null && model.canPlaceEdge(vertex) ? vertex : null;
    }

    /** Fixes the current point: starts, bends or closes the edge. */
    public void pushCurrentPoint() {
        if (currentPoint == null || to != null) {
            return;
        }
        if (from == null) {
            if (toCandidate != null) {
                from = toCandidate;
                points.add(center(from));
                toCandidate = null;
            }
        } else if (toCandidate != null && (toCandidate != from || points.size() > 2)) {
            to = toCandidate;
            if (points.size() == 1) {
                points.clear();
                points.addAll(getPoints(to));
            } else {
                points.add(center(to));
            }
        } else if (toCandidate == null) {
            points.add(new Point(currentPoint));
        }
    }

    /** Returns true when the edge has both its ends. */
    public boolean isClosed() {
        return from != null && to != null;
    }

    /** Returns true when another edge is to be drawn after this one. */
    public boolean isKeepPlacing() {
        return keepPlacing;
    }

    /** Sets whether another edge is to be drawn after this one. */
    public void setKeepPlacing(boolean keepPlacing) {
        this.keepPlacing = keepPlacing;
    }

    /** Returns the router of the edge, or null. */
    public EdgeRouter getRouter() {
        return router;
    }

    private void align(Point p) {
        Point last = points.get(points.size() - 1);
        if (Math.abs(p.x - last.x) <= ALIGN_THRESHOLD) {
            p.x = last.x;
        }
        if (Math.abs(p.y - last.y) <= ALIGN_THRESHOLD) {
            p.y = last.y;
        }
        for (Point[] segment : otherSegments) {
            for (Point q : segment) {
                if (p.x != last.x && Math.abs(p.x - q.x) <= ALIGN_THRESHOLD) {
                    p.x = q.x;
                }
                if (p.y != last.y && Math.abs(p.y - q.y) <= ALIGN_THRESHOLD) {
                    p.y = q.y;
                }
            }
        }
    }

    private static Shape outline(MTCompleteVertex v) {
        Rectangle b = v.getBounds();
        return v.getDrawable() == null ? b : v.getDrawable().getOutline(b);
    }

    private static Point center(MTCompleteVertex v) {
        Rectangle b = v.getBounds();
        return new Point((int) b.getCenterX(), (int) b.getCenterY());
    }
}
