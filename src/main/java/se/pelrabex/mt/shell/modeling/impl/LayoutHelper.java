package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Rectangle;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.modeling.ModelingModel;

/**
 * Finds neighbouring vertices on the canvas, for moving the selection with the keyboard.
 */
class LayoutHelper {

    private final ModelingModel model;

    LayoutHelper(ModelingModel model) {
        this.model = model;
    }

    /**
     * Returns the visible vertex closest to the given one in the direction, preferring those straight ahead,
     * or null when there is none.
     */
    MTCompleteVertex getClosestVertex(MTCompleteVertex from, Direction direction) {
        Rectangle a = from.getBounds();
        MTCompleteVertex best = null;
        double bestScore = Double.MAX_VALUE;
        for (MTCompleteVertex v : model.getVisibleVertices()) {
            if (v == from) {
                continue;
            }
            Rectangle b = v.getBounds();
            double dx = b.getCenterX() - a.getCenterX();
            double dy = b.getCenterY() - a.getCenterY();
            double ahead = switch (direction) {
                case N -> -dy;
                case S -> dy;
                case E -> dx;
                case W -> -dx;
            };
            if (ahead <= 0) {
                continue;
            }
            double aside = direction == Direction.N || direction == Direction.S ? Math.abs(dx) : Math.abs(dy);
            double score = ahead + 2 * aside;
            if (score < bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }
}
