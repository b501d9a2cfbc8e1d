package se.pelrabex.mt.shell.modeling;

import java.awt.Point;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * An edge being drawn on the canvas: its start vertex, the points clicked so far and its end vertex.
 */
public interface EdgePrototype {

    /** Returns the vertex the edge starts at, or null before the first click. */
    MTCompleteVertex getFromVertex();

    /** Returns the vertex the edge ends at, or null while it is open. */
    MTCompleteVertex getToVertex();

    /** Returns the points of the edge, from its start to its end. */
    List<Point> getPoints();

    /** Returns the points of an edge from the start vertex to the given vertex. */
    List<Point> getPoints(MTCompleteVertex to);
}
