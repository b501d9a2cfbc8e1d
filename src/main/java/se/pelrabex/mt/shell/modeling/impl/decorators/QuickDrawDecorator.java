/*
 * Draws four translucent arrow buttons around the symbol under the mouse: above, right, below and
 * left. On a press it asks the controller to place a related symbol on that side. A button's index
 * in the list from buttons matches the same index in SIDES, which is how paint picks an arrow
 * shape and a press picks a direction. Pressing clears the hover here and in the linked action
 * decorator, so neither keeps showing buttons on the vertex just extended.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.UUID;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;

/**
 * Quick draw: arrows on the four sides of the hovered symbol; a click on one adds the next symbol that the
 * method support prefers on that side, connected to it.
 */
public class QuickDrawDecorator extends HoverDecorator {

    /**
     * The order must match the rectangles returned by buttons: index 0 is top, 1 right, 2 bottom,
     * 3 left.
     */
    private static final MethodSupport.Direction[] SIDES = {
        MethodSupport.Direction.TOP, MethodSupport.Direction.RIGHT,
        MethodSupport.Direction.BOTTOM, MethodSupport.Direction.LEFT
    };

    private ActionDecorator actionDecorator;

    /**
     * @param controller the controller of the canvas
     * @param view the canvas
     */
    public QuickDrawDecorator(DefaultModelingController controller, DefaultModelingView view) {
        super(controller, "icon:t24/flash.png");
    }

    /** Sets the action decorator, which stops hovering when quick draw takes the vertex. */
    public void setActionDecorator(ActionDecorator actionDecorator) {
        this.actionDecorator = actionDecorator;
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString("0b7c9d0e-3c49-4f2e-9d1a-6f0f5b9a1c01");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("QuickDrawDecorator.name");
    }

    @Override
    protected List<Rectangle> buttons(MTCompleteVertex v) {
        Rectangle b = v.getBounds();
        int cx = (int) b.getCenterX();
        int cy = (int) b.getCenterY();
        int gap = 4;
        // Each button is centred on a side, 4 pixels out; for example, bounds (100,50,80,40) give
        // top (133,32), right (184,63), bottom (133,94) and left (82,63), each 14 square.
        return List.of(
                new Rectangle(cx - BUTTON / 2, b.y - gap - BUTTON, BUTTON, BUTTON),
                new Rectangle(b.x + b.width + gap, cy - BUTTON / 2, BUTTON, BUTTON),
                new Rectangle(cx - BUTTON / 2, b.y + b.height + gap, BUTTON, BUTTON),
                new Rectangle(b.x - gap - BUTTON, cy - BUTTON / 2, BUTTON, BUTTON));
    }

    @Override
    public void paint(Graphics2D g) {
        if (hovered == null) {
            return;
        }
        List<Rectangle> buttons = buttons(hovered);
        g.setStroke(new BasicStroke(1f));
        for (int i = 0; i < buttons.size(); i++) {
            Rectangle r = buttons.get(i);
            Polygon arrow = new Polygon();
            int cx = (int) r.getCenterX();
            int cy = (int) r.getCenterY();
            // Each triangle has its base on the edge nearest the symbol and its tip pointing away
            // from it.
            switch (SIDES[i]) {
                case TOP -> { arrow.addPoint(r.x, r.y + r.height); arrow.addPoint(r.x + r.width, r.y + r.height); arrow.addPoint(cx, r.y); }
                case RIGHT -> { arrow.addPoint(r.x, r.y); arrow.addPoint(r.x, r.y + r.height); arrow.addPoint(r.x + r.width, cy); }
                case BOTTOM -> { arrow.addPoint(r.x, r.y); arrow.addPoint(r.x + r.width, r.y); arrow.addPoint(cx, r.y + r.height); }
                case LEFT -> { arrow.addPoint(r.x + r.width, r.y); arrow.addPoint(r.x + r.width, r.y + r.height); arrow.addPoint(r.x, cy); }
            }
            // Alpha 160 leaves the arrows partly see-through over the drawing.
            g.setColor(new Color(0x2f, 0x80, 0xed, 160));
            g.fill(arrow);
        }
    }

    @Override
    public boolean mousePressed(Point p, MouseEvent e) {
        int index = buttonAt(p);
        if (index < 0) {
            return false;
        }
        // The vertex is kept before the hover is cleared, because placing the relation uses it
        // afterwards.
        MTCompleteVertex vertex = hovered;
        hovered = null;
        if (actionDecorator != null) {
            actionDecorator.stopHover();
        }
        // The index from buttonAt selects the side from SIDES.
        controller.placeRelation(vertex, SIDES[index]);
        return true;
    }
}
