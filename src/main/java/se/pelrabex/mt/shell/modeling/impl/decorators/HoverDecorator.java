package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;

/**
 * A decorator that shows buttons around the vertex under the mouse while the model can be edited.
 */
abstract class HoverDecorator extends AbstractViewDecorator {

    protected static final int BUTTON = 14;

    protected final DefaultModelingController controller;
    protected MTCompleteVertex hovered;

    HoverDecorator(DefaultModelingController controller, String iconURL) {
        super(iconURL);
        this.controller = controller;
    }

    /** Returns the buttons around the vertex, in model coordinates. */
    protected abstract List<Rectangle> buttons(MTCompleteVertex vertex);

    /** Returns the bounds of the vertex with its buttons while one is hovered, or null. */
    public Rectangle getHoverBounds() {
        if (hovered == null) {
            return null;
        }
        Rectangle r = new Rectangle(hovered.getBounds());
        buttons(hovered).forEach(r::add);
        return r;
    }

    @Override
    public boolean isActive() {
        return hovered != null && controller.isEditable();
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return vertex != null && vertex.equals(hovered);
    }

    @Override
    public void stopHover() {
        hovered = null;
    }

    @Override
    public void mouseMoved(Point p) {
        Rectangle area = getHoverBounds();
        if (area != null) {
            area.grow(4, 4);
            if (area.contains(p)) {
                return;
            }
        }
        MTCompleteVertex v = controller.getModel().getVertex(p, false, List.of());
        hovered = v != null && !v.isHolder() && !v.isFrozen() ? v : null;
    }

    /** Returns the index of the button at the point, or -1. */
    protected int buttonAt(Point p) {
        if (hovered == null) {
            return -1;
        }
        List<Rectangle> buttons = buttons(hovered);
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).contains(p)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Cursor getCursor(Point p) {
        return buttonAt(p) >= 0 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null;
    }
}
