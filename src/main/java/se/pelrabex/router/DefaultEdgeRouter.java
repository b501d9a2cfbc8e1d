/*
 * Computes the default bend points of an edge from the two symbol outlines. The larger centre
 * offset decides whether the edge runs horizontally or vertically. Each end is where a ray from
 * its centre toward the facing side crosses the outline, and ends that do not line up get two
 * points at the midway coordinate, making a Z-shaped path.
 */
package se.pelrabex.router;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The default router: an orthogonal polyline that leaves the start symbol on the side facing the end symbol
 * and bends half way when the two are not lined up.
 */
public class DefaultEdgeRouter implements EdgeRouter {

    /** The identifier the modeling code looks the default router up by. */
    public static final String ID = "se.pelrabex.mt.router.def.router";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName(Locale locale) {
        return "Orthogonal";
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        Rectangle a = from.getBounds();
        Rectangle b = to.getBounds();
        int ax = (int) a.getCenterX();
        int ay = (int) a.getCenterY();
        int bx = (int) b.getCenterX();
        int by = (int) b.getCenterY();
        List<Point> points = new ArrayList<>();
        // Ties go horizontal. For 40x40 symbols at (0,0) and (100,40), the centres differ by 100
        // across and 40 down, so the path runs right through about (40,20), (70,20), (70,60) and
        // (100,60).
        if (Math.abs(bx - ax) >= Math.abs(by - ay)) {
            boolean right = bx >= ax;
            // The target one pixel beyond the side lies outside the shape, so the exit search
            // finds the crossing on that side at the centre's height.
            Point start = Outlines.exit(from, new Point(ax, ay), new Point(right ? a.x + a.width + 1 : a.x - 1, ay));
            Point end = Outlines.exit(to, new Point(bx, by), new Point(right ? b.x - 1 : b.x + b.width + 1, by));
            points.add(start);
            if (start.y != end.y) {
                int mid = (start.x + end.x) / 2;
                points.add(new Point(mid, start.y));
                points.add(new Point(mid, end.y));
            }
            points.add(end);
        } else {
            boolean down = by >= ay;
            Point start = Outlines.exit(from, new Point(ax, ay), new Point(ax, down ? a.y + a.height + 1 : a.y - 1));
            Point end = Outlines.exit(to, new Point(bx, by), new Point(bx, down ? b.y - 1 : b.y + b.height + 1));
            points.add(start);
            if (start.x != end.x) {
                int mid = (start.y + end.y) / 2;
                points.add(new Point(start.x, mid));
                points.add(new Point(end.x, mid));
            }
            points.add(end);
        }
        return points;
    }
}
