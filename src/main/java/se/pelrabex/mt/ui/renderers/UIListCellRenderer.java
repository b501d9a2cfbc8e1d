package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * List cell renderer in the application's style, with a hover colour. Subclasses fill the label in
 * {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        HoverTracker.install(list, e -> {
            int i = list.locationToIndex(e.getPoint());
            return i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()) ? i : -1;
        });
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        if (isSelected) {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
            setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        } else if (isHover(list, index)) {
            setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
        }
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * Fills the label for a value; by default with the value's text.
     */
    public void updateRendererComponent(JLabel label, Object value) {
        label.setText(value == null ? "" : value.toString());
    }

    /**
     * Whether the mouse is over a row of a list.
     */
    public static boolean isHover(JList<?> list, int index) {
        return HoverTracker.isHover(list, index);
    }
}
