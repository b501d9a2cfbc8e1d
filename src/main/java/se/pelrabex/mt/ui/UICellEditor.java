package se.pelrabex.mt.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A text cell editor started by a double click; the table ends editing when it loses the focus.
 */
public class UICellEditor extends DefaultCellEditor {

    public UICellEditor(JTable table, JTextField field) {
        super(field);
        setClickCountToStart(2);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
}
