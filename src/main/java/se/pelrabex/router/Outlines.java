package se.pelrabex.router;

import java.awt.Point;
import java.awt.Shape;

/**
 * Where a line from inside an outline crosses it.
 */
final class Outlines {

    private Outlines() {
    }

    /** Returns the point where the line from {@code inside} towards {@code target} leaves the shape. */
    static Point exit(Shape shape, Point inside, Point target) {
        if (!shape.contains(inside) || shape.contains(target)) {
            return new Point(inside);
        }
        double lo = 0;
        double hi = 1;
        for (int i = 0; i < 20; i++) {
            double mid = (lo + hi) / 2;
            double x = inside.x + (target.x - inside.x) * mid;
            double y = inside.y + (target.y - inside.y) * mid;
            if (shape.contains(x, y)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return new Point((int) Math.round(inside.x + (target.x - inside.x) * hi),
                (int) Math.round(inside.y + (target.y - inside.y) * hi));
    }
}
