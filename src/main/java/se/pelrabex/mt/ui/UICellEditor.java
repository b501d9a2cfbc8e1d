package se.pelrabex.mt.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A text cell editor started by a double click; the table ends editing when it loses the focus. An edit is
 * dropped when the table's rows change under it, since the typed text belongs to the row it was started on.
 */
public class UICellEditor extends DefaultCellEditor {

    private final TableModelListener rowsChanged = e -> cancelCellEditing();
    private TableModel listened;

    public UICellEditor(JTable table, JTextField field) {
        super(field);
        setClickCountToStart(2);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        stopListening();
        listened = table.getModel();
        listened.addTableModelListener(rowsChanged);
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    protected void fireEditingStopped() {
        stopListening();
        super.fireEditingStopped();
    }

    @Override
    protected void fireEditingCanceled() {
        stopListening();
        super.fireEditingCanceled();
    }

    private void stopListening() {
        if (listened != null) {
            listened.removeTableModelListener(rowsChanged);
            listened = null;
        }
    }
}
