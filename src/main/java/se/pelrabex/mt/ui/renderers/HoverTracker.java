/*
 * Keeps the row under the mouse as a client property of the component, so the static isHover can
 * read it from renderers without holding the tracker. install attaches one tracker per component;
 * mouse moves and drags map the event to a row through the supplied function, and leaving the
 * component resets the row to -1. Each change repaints the component so renderers redraw the hover
 * colour.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.ToIntFunction;

import javax.swing.JComponent;

/**
 * Remembers which row of a list, table or tree is under the mouse, as a client property of the
 * component, and repaints the component when it changes.
 */
final class HoverTracker extends MouseAdapter {

    private static final String HOVER_ROW = "se.pelrabex.mt.ui.renderers.hoverRow";

    private final JComponent component;
    private final ToIntFunction<MouseEvent> rowAt;

    private HoverTracker(JComponent component, ToIntFunction<MouseEvent> rowAt) {
        this.component = component;
        this.rowAt = rowAt;
    }

    /** Starts tracking the component, once. */
    static void install(JComponent component, ToIntFunction<MouseEvent> rowAt) {
        // The property also marks the component as tracked, so the calls renderers make for every
        // cell add no further listeners, and the row function from the first call is kept.
        if (component.getClientProperty(HOVER_ROW) == null) {
            component.putClientProperty(HOVER_ROW, -1);
            HoverTracker tracker = new HoverTracker(component, rowAt);
            component.addMouseListener(tracker);
            component.addMouseMotionListener(tracker);
        }
    }

    static boolean isHover(JComponent component, int row) {
        // Negative rows never count, so the -1 that means no row never matches a cell.
        return row >= 0 && Integer.valueOf(row).equals(component.getClientProperty(HOVER_ROW));
    }

    private void setRow(int row) {
        // Repaints only when the row changes, not on every move within the same row.
        if (!Integer.valueOf(row).equals(component.getClientProperty(HOVER_ROW))) {
            component.putClientProperty(HOVER_ROW, row);
            component.repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        setRow(rowAt.applyAsInt(e));
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        setRow(rowAt.applyAsInt(e));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        setRow(-1);
    }
}
