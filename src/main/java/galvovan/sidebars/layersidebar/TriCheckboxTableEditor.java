/*
 * Edits a TriBoolean table cell with a single TriCheckbox, advancing its state and committing it
 * at once. When a mouse event asks to start editing, the checkbox is first set to the clicked
 * cell's value. Each item event then moves TRUE to TRULSE, TRULSE to FALSE, and FALSE to TRUE.
 * stopCellEditing then hands the new state to the table through getCellEditorValue.
 */
package galvovan.sidebars.layersidebar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class TriCheckboxTableEditor extends AbstractCellEditor implements TableCellEditor {
    
    private TriCheckbox checkbox;
    private JTable tableToEdit;
    
    public TriCheckboxTableEditor(TriCheckbox cbox, JTable tableToEdit) {
        
        this.checkbox = cbox;
        this.tableToEdit = tableToEdit;
        // Advances from whatever state the checkbox holds when the event fires. It then ends
        // editing so the table writes getCellEditorValue into the model.
        checkbox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (TriCheckboxTableEditor.this.checkbox.getState() == TriBoolean.TRUE) {
                    TriCheckboxTableEditor.this.checkbox.setState(TriBoolean.TRULSE);
                } else if (TriCheckboxTableEditor.this.checkbox.getState() == TriBoolean.TRULSE) {
                    TriCheckboxTableEditor.this.checkbox.setState(TriBoolean.FALSE);
                } else {
                     TriCheckboxTableEditor.this.checkbox.setState(TriBoolean.TRUE);
                }
                stopCellEditing();
            }
        });
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) e;
            // Sync the checkbox with the value of the clicked cell before editing starts
            int row = tableToEdit.rowAtPoint(me.getPoint());
            int col = tableToEdit.columnAtPoint(me.getPoint());
            // A click outside any cell leaves the checkbox as it was.
            if (row != -1 && col != -1) {
                Object val = tableToEdit.getValueAt(row, col);
                if (val instanceof TriBoolean) {
                    checkbox.setState((TriBoolean) val);
                }
            }
        }
        // Every event starts editing, whether or not it is a mouse event.
        return true;
    }
    
    /**
     * This is not part of TableCellEditor; it reports the checkbox's size for callers sizing the
     * cell.
     */
    public Dimension getPreferredSize() {
        return checkbox.getPreferredSize();
    }

    @Override
    public Object getCellEditorValue() {
        return checkbox.getState();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The same checkbox serves every row. Its state comes from isCellEditable, not from value.
        return checkbox;
    }
}
