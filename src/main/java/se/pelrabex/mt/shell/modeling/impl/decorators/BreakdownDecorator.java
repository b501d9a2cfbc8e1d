/*
 * Draws a small list mark in the bottom right corner of each visible symbol that has breakdown
 * models. Pressing the mark opens the first of those models, and a hand cursor shows over it.
 * Breakdown headers are looked up per symbol ID and cached in a map. The cache is emptied when the
 * canvas becomes showing again, when the model is loaded, on any model change other than a bounds
 * change, and on an explicit clear. Painting, pressing and the cursor all fill the cache lazily
 * through the same lookup, and the decorator is always active.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;

/**
 * Marks the symbols that are broken down into other models; a click on the mark opens the breakdown.
 */
public class BreakdownDecorator extends AbstractViewDecorator {

    private static final int MARK = 10;

    private final DefaultModelingController controller;
    /**
     * Cache keyed by symbol ID; an empty list is cached too, so symbols without breakdowns are not
     * looked up again until the cache is cleared.
     */
    private final Map<Long, List<MTModelHeader>> breakdowns = new HashMap<>();

    /**
     * @param controller the controller of the canvas
     * @param view the canvas
     */
    public BreakdownDecorator(DefaultModelingController controller, DefaultModelingView view) {
        super("icon:t24/breakdown.png");
        this.controller = controller;
        // breakdowns are made and removed in other models' tabs: look the marks up again when shown
        view.addHierarchyListener(e -> {
            // Only a change to showing clears the cache, not every hierarchy change.
            if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && view.isShowing()) {
                breakdowns.clear();
            }
        });
        controller.getModel().addModelingModelListener(new ModelingModelAdapter() {
            @Override
            public void modelChanged(ModelingModelEvent evt) {
                // Moving or resizing keeps the cache, so dragging does not trigger fresh lookups
                // on every bounds event.
                if (evt.getID() != ModelingModelEvent.BOUNDS_CHANGED) {
                    breakdowns.clear();
                }
            }

            @Override
            public void modelLoaded(ModelingModelEvent evt) {
                breakdowns.clear();
            }
        });
    }

    /** Forgets the breakdowns looked up, after breakdowns were linked or removed. */
    public void clear() {
        breakdowns.clear();
    }

    private List<MTModelHeader> breakdownsOf(MTCompleteVertex v) {
        // Vertices of the same symbol share one entry, because the key is the symbol ID rather
        // than the vertex.
        return breakdowns.computeIfAbsent(v.getSymbol().getID(), id -> v.getSymbol().findBreakdownHeaders());
    }

    private static Rectangle mark(MTCompleteVertex v) {
        Rectangle b = v.getBounds();
        // A 10-pixel square inset 2 pixels from the bottom right corner; for example, bounds
        // (100,50,80,40) give (168,78,10,10).
        return new Rectangle(b.x + b.width - MARK - 2, b.y + b.height - MARK - 2, MARK, MARK);
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString("e1f2a3b4-c5d6-4e7f-8a9b-0c1d2e3f4a05");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("BreakdownDecorator.name");
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void paint(Graphics2D g) {
        g.setStroke(new BasicStroke(1f));
        for (MTCompleteVertex v : controller.getModel().getVisibleVertices()) {
            if (!breakdownsOf(v).isEmpty()) {
                Rectangle m = mark(v);
                g.setColor(Color.WHITE);
                g.fill(m);
                g.setColor(Color.DARK_GRAY);
                g.draw(m);
                // Two lines, 3 and 6 pixels down, with the second starting further in, draw the
                // mark as indented text.
                g.drawLine(m.x + 2, m.y + 3, m.x + MARK - 2, m.y + 3);
                g.drawLine(m.x + 4, m.y + 6, m.x + MARK - 2, m.y + 6);
            }
        }
    }

    @Override
    public boolean mousePressed(Point p, MouseEvent e) {
        for (MTCompleteVertex v : controller.getModel().getVisibleVertices()) {
            // The first visible vertex whose mark holds the point and that has breakdowns takes
            // the press.
            if (mark(v).contains(p) && !breakdownsOf(v).isEmpty()) {
                // Only the first breakdown model is opened when a symbol has several.
                controller.getShell().open(breakdownsOf(v).get(0));
                return true;
            }
        }
        return false;
    }

    @Override
    public java.awt.Cursor getCursor(Point p) {
        for (MTCompleteVertex v : controller.getModel().getVisibleVertices()) {
            if (mark(v).contains(p) && !breakdownsOf(v).isEmpty()) {
                return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);
            }
        }
        return null;
    }
}
