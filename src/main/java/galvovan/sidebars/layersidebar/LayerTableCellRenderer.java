/*
 * Draws both columns of the layer table: an eye icon for the visibility state in column 0, and the
 * layer's icon and title in column 1. On each call the renderer reads the mouse pointer position
 * to find the cell under it. Selected cells get the selection colour, the cell under the pointer
 * gets the hover colour, and other cells get the plain background.
 */
package galvovan.sidebars.layersidebar;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class LayerTableCellRenderer extends UITableCellRenderer {

    /**
     * There is one icon per state: TRUE shows onIcon, TRULSE shows transparentIcon, and FALSE or
     * any other TriBoolean shows offIcon.
     */
    private static final Icon onIcon = new HiDpiIcon(URLS.createURL("icon:t16/eye.png"));
    private static final Icon offIcon = new HiDpiIcon(URLS.createURL("icon:t16/eye_delete.png"));
    private static final Icon transparentIcon = new HiDpiIcon(URLS.createURL("icon:t16/eye_disabled.png"));
    
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Selection is withheld from the superclass for column 0; that column's background is
        // chosen further down.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected && column != 0, hasFocus, row, column);
        label.setFont(label.getFont().deriveFont(14f));
        // These stay -1 if the pointer lookup fails, so no cell is treated as hovered.
        int r = -1;
        int c = -1;
        try {
            PointerInfo pi = MouseInfo.getPointerInfo();
            Point p = pi.getLocation();
            // The screen position is converted to table coordinates for rowAtPoint and
            // columnAtPoint, which return -1 when the pointer is outside the table.
            SwingUtilities.convertPointFromScreen(p, table);
            r = table.rowAtPoint(p);
            c = table.columnAtPoint(p);
        } catch (Exception ex) {
            // A failure is logged and rendering continues without hover highlighting.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Sometimes getPointerInfo just fails", ex);
        }
        if (column == 0) {
            // We want the label to fill up the boxes with a center alignment
            label.setText("");
            if (value instanceof TriBoolean) {
                TriBoolean bool = (TriBoolean) value;
                if (bool == TriBoolean.TRUE) {
                    label.setIcon(onIcon);
                } else if (bool == TriBoolean.TRULSE) {
                    label.setIcon(transparentIcon);
                } else {
                    label.setIcon(offIcon);
                }
            } else {
                // A value that is not a TriBoolean shows no icon.
                label.setIcon(null);
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
            if (isSelected) {
                label.setBackground(UIColorScheme.PELRABEX_SELECTION);
            } else {
                if (r == row && c == column) {
                    label.setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
                } else {
                    label.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
                }
            }
        } else if (column == 1) {
            // Values of any other type keep whatever text and colours the superclass set.
            if (value instanceof MTLayerType) {
                MTLayerType pname = (MTLayerType) value;
                // We want the label to fill up the boxes with a left alignment
                label.setHorizontalAlignment(SwingConstants.LEFT);
                // A new HiDpiIcon is built from the layer's icon URL on every paint.
                label.setIcon(new HiDpiIcon(pname.getIconURL()));
                label.setText(pname.getTitle());
                if (isSelected) {
                    label.setBackground(UIColorScheme.PELRABEX_SELECTION);
                } else {
                    if (r == row && c == column) {
                        label.setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
                    } else {
                        label.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
                    }
                }
            }
        }
        return label;
    }
}
