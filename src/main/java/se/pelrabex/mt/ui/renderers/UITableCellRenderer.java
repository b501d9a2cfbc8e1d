package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Table cell renderer in the application's style, with a hover colour for the row under the mouse.
 * Subclasses fill the label in {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UITableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        HoverTracker.install(table, e -> table.rowAtPoint(e.getPoint()));
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        if (isSelected) {
            setBackground(UIColorScheme.TABLE_SELECTION_BACKGROUND);
            setForeground(UIColorScheme.TABLE_SELECTION_FOREGROUND);
        } else {
            setBackground(isHover(table, row) ? UIColorScheme.PELRABEX_ITEM_HOVER : table.getBackground());
            setForeground(table.getForeground());
        }
        // the one label paints every cell: no icon stays from the cell painted before
        setIcon(null);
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
     * Whether the mouse is over a row of a table.
     */
    public static boolean isHover(JTable table, int row) {
        return HoverTracker.isHover(table, row);
    }
}
