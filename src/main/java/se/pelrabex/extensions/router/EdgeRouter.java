package se.pelrabex.extensions.router;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;
import java.util.Locale;

/**
 * Routes edges: decides the control points of an edge between two symbols.
 */
public interface EdgeRouter {

    /** Returns the identifier of the router, for instance "se.pelrabex.mt.router.def.router". */
    String getID();

    /** Returns the display name of the router in the locale. */
    String getName(Locale locale);

    /** Returns the control points of a new edge from the outline {@code from} to the outline {@code to}. */
    List<Point> getDefaultControlPoints(Shape from, Shape to);
}
