package se.pelrabex.mt.tools.geom;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Geometry helpers for shapes.
 */
public final class ShapeTools {

    /**
     * A side of a rectangle.
     */
    public enum Direction {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private ShapeTools() {
    }

    /**
     * The side of the rectangle a point lies towards, judged from the
     * rectangle's center along its diagonals (so that a wide rectangle has
     * wide top and bottom zones).
     *
     * @param rect the rectangle
     * @param p    the point
     * @return the side facing the point
     */
    public static Direction side(Rectangle rect, Point p) {
        double dx = (p.x - rect.getCenterX()) / Math.max(1, rect.width);
        double dy = (p.y - rect.getCenterY()) / Math.max(1, rect.height);
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? Direction.LEFT : Direction.RIGHT;
        }
        return dy < 0 ? Direction.TOP : Direction.BOTTOM;
    }
}
