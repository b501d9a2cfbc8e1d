package se.pelrabex.mt.ui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A header renderer for a column of check boxes: it is checked when every listed row is, and a
 * click on it checks every listed row, or unchecks them all when all were checked.
 */
public class UISelectAllTableHeader extends JCheckBox implements TableCellRenderer {

    private final JTableHeader header;
    private final TableModelListener repaintHeader;

    public UISelectAllTableHeader(JTableHeader header) {
        this.header = header;
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // Kept in a field so the same listener can be removed from a replaced model.
        repaintHeader = e -> header.repaint();
        JTable table = header.getTable();
        table.getModel().addTableModelListener(repaintHeader);
        // When the table's model is replaced, the listener moves with it so the header keeps
        // repainting on changes.
        table.addPropertyChangeListener("model", e -> {
            ((TableModel) e.getOldValue()).removeTableModelListener(repaintHeader);
            ((TableModel) e.getNewValue()).addTableModelListener(repaintHeader);
        });
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                // The header is shared by all columns; only columns using this renderer react to a
                // click.
                if (column >= 0 && header.getColumnModel().getColumn(column).getHeaderRenderer() == UISelectAllTableHeader.this) {
                    toggle(column);
                }
            }
        });
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setSelected(isAllSelected(column));
        // With no rows the box is shown disabled.
        setEnabled(table.getRowCount() > 0);
        return this;
    }

    private boolean isAllSelected(int column) {
        JTable table = header.getTable();
        // An empty table counts as not all checked.
        if (table.getRowCount() == 0) {
            return false;
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            // Null or non-Boolean values count as unchecked.
            if (!Boolean.TRUE.equals(table.getValueAt(row, column))) {
                return false;
            }
        }
        return true;
    }

    private void toggle(int column) {
        JTable table = header.getTable();
        // A pending edit is committed first so the values read below include it.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        // Decided once before the loop, so every editable row gets the same value.
        Boolean value = !isAllSelected(column);
        for (int row = 0; row < table.getRowCount(); row++) {
            // Non-editable rows keep their value. If one is unchecked, the header stays unchecked
            // after the click.
            if (table.isCellEditable(row, column)) {
                table.setValueAt(value, row, column);
            }
        }
        header.repaint();
    }
}
