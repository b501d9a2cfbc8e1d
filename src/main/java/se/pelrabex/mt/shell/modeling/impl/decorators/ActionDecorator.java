/*
 * Draws an actions button beside the symbol under the mouse. When the button is pressed, that
 * symbol becomes the only selection and its context actions open below the button. Hover tracking
 * and button hit-testing come from the hover base. The button rectangle is computed in model
 * coordinates and converted to view coordinates only to place the menu. A press also stops the
 * linked quick draw decorator from hovering, so after a click neither shows buttons on that
 * vertex.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.UUID;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;

/**
 * An actions button at the top right corner of the hovered symbol: a click selects it and shows its actions.
 */
public class ActionDecorator extends HoverDecorator {

    private final DefaultModelingView view;
    private QuickDrawDecorator quickDrawDecorator;

    /**
     * @param controller the controller of the canvas
     * @param view the canvas
     */
    public ActionDecorator(DefaultModelingController controller, DefaultModelingView view) {
        super(controller, "icon:t24/arrow_right.png");
        this.view = view;
    }

    /** Sets the quick draw decorator, which stops hovering when this one takes the vertex. */
    public void setQuickDrawDecorator(QuickDrawDecorator quickDrawDecorator) {
        this.quickDrawDecorator = quickDrawDecorator;
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString("5d1e2b7a-9a0c-4c1b-8f5e-2a7c3d4e5f02");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("ActionDecorator.name");
    }

    @Override
    protected List<Rectangle> buttons(MTCompleteVertex v) {
        Rectangle b = v.getBounds();
        // One button just outside the top right corner, 2 pixels off on each axis; for example,
        // bounds (100,50,80,40) give (182,34,14,14).
        return List.of(new Rectangle(b.x + b.width + 2, b.y - BUTTON - 2, BUTTON, BUTTON));
    }

    @Override
    public void paint(Graphics2D g) {
        if (hovered == null) {
            return;
        }
        Rectangle r = buttons(hovered).get(0);
        g.setColor(Color.WHITE);
        g.fillOval(r.x, r.y, r.width, r.height);
        g.setColor(new Color(0x2f, 0x80, 0xed));
        g.setStroke(new BasicStroke(1.5f));
        g.drawOval(r.x, r.y, r.width, r.height);
        // Three 3-pixel dots, 4 pixels apart, across the middle of the circle draw an ellipsis.
        int cy = (int) r.getCenterY();
        for (int i = -1; i <= 1; i++) {
            g.fillOval((int) r.getCenterX() + i * 4 - 1, cy - 1, 3, 3);
        }
    }

    @Override
    public boolean mousePressed(Point p, MouseEvent e) {
        if (buttonAt(p) < 0) {
            return false;
        }
        // The vertex is kept before hovered is cleared, because the menu position is computed from
        // its buttons afterwards.
        MTCompleteVertex vertex = hovered;
        hovered = null;
        if (quickDrawDecorator != null) {
            quickDrawDecorator.stopHover();
        }
        // Clearing first makes the hovered vertex the sole selection, so the menu acts on it
        // alone.
        controller.getSelectionModel().clearSelection();
        controller.getSelectionModel().addToSelection(vertex);
        Selection selection = controller.getSelectionModel().getCurrentSelection();
        AbstractContextMenu menu = AbstractContextMenu.create(selection);
        Rectangle button = view.getViewRect(buttons(vertex).get(0));
        // The menu opens at the bottom left corner of the button, in view coordinates.
        Point at = new Point(button.x, button.y + button.height);
        view.showContextActions(menu.getTitle(), menu.createModelingActions(controller, at), at);
        return true;
    }
}
