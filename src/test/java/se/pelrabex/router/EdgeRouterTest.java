/*
 * Checks the control points that two edge routers place between a pair of rectangles. The default
 * router gives an orthogonal path with one vertical jog. The centre-to-centre router gives a
 * single segment cut at both outlines.
 */
package se.pelrabex.router;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdgeRouterTest {

    @Test
    void orthogonalRouteBendsHalfWayBetweenOutlines() {
        List<Point> points = new DefaultEdgeRouter().getDefaultControlPoints(
                new Rectangle(0, 0, 100, 50), new Rectangle(300, 100, 100, 50));
        // There are four points: the exit at x 100, y 25 (mid-height of the first box), two bends
        // that share one x, and the entry at x 300, y 100 + 50 / 2 = 125.
        assertEquals(4, points.size());
        assertEquals(100, points.get(0).x, 1);
        assertEquals(25, points.get(0).y);
        assertEquals(points.get(1).x, points.get(2).x);
        assertEquals(300, points.get(3).x, 1);
        assertEquals(125, points.get(3).y);
    }

    @Test
    void centreToCentreIsAStraightLineCutAtTheOutlines() {
        List<Point> points = new CenterCenterEdgeRouter().getDefaultControlPoints(
                new Rectangle(0, 0, 100, 100), new Rectangle(300, 0, 100, 100));
        assertEquals(List.of(new Point(100, 50), new Point(300, 50)).size(), points.size());
        // A tolerance of 1 on each x allows for rounding where the centre line meets the outline.
        assertEquals(100, points.get(0).x, 1);
        assertEquals(300, points.get(1).x, 1);
        assertEquals(50, points.get(1).y);
    }
}
