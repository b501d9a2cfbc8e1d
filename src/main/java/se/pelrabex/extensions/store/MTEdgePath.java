package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The path of an edge: the control points it is drawn through, from its start to its end.
 */
public interface MTEdgePath {

    /** Returns the control points of the path, in order. */
    List<Point> getControlPoints();

    /** Replaces the control points of the path. */
    void setControlPoints(List<Point> points);

    /** Returns the first control point, where the edge starts. */
    Point getFirstControlPoint();

    /** Returns the last control point, where the edge ends. */
    Point getLastControlPoint();

    /** Returns the bounds of the path. */
    Rectangle getPathBounds();

    /** Returns the two control points of the segment at the given point, or null when the point is on no segment. */
    Point[] getSegment(Point point);

    /** Returns true when the router that laid out the path is available. */
    boolean hasValidRouter();

    /**
     * Sets the path to the given control points with its first and last point moved onto the outlines of the
     * start and end symbols; when a router is given, it lays out the path between the outlines instead.
     */
    void updateEndpoints(List<Point> points, Shape from, Shape to, EdgeRouter router);
}
