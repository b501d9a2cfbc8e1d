/*
 * Keeps the footer's columns in step with the main table's column model by listening to it. An
 * added, removed or moved column rebuilds every footer column from scratch, and a width change
 * only copies the widths across. Only the model index and width are carried over to a rebuilt
 * column.
 */
package se.pelrabex.mt.shell.modeling.impl;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The columns of the attribute table's footer: the same columns, in the same order and widths, as the
 * table above it.
 */
public class AttributeFooterColumnModel extends DefaultTableColumnModel {

    private static final long serialVersionUID = 1L;

    private final TableColumnModel main;

    public AttributeFooterColumnModel(TableColumnModel main) {
        this.main = main;
        main.addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
                mirror();
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                mirror();
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // Swing fires columnMoved with equal from and to indices over and over while a
                // column is dragged; only a real change of position rebuilds.
                if (e.getFromIndex() != e.getToIndex()) {
                    mirror();
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // DefaultTableColumnModel fires a margin change whenever a column's width changes,
                // so this follows every resize.
                copyWidths();
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
        mirror();
    }

    /** Makes the columns those of the main table. */
    private void mirror() {
        // Removing index 0 shifts the rest down, so the loop ends when the model is empty.
        while (getColumnCount() > 0) {
            removeColumn(getColumn(0));
        }
        for (int i = 0; i < main.getColumnCount(); i++) {
            TableColumn source = main.getColumn(i);
            // The same model index makes the footer column read the same column of its table model
            // as the main one.
            TableColumn column = new TableColumn(source.getModelIndex(), source.getWidth());
            addColumn(column);
        }
        copyWidths();
    }

    private void copyWidths() {
        // Math.min guards against the two models briefly having different column counts.
        for (int i = 0; i < Math.min(getColumnCount(), main.getColumnCount()); i++) {
            TableColumn column = getColumn(i);
            int width = main.getColumn(i).getWidth();
            // Clearing the min and max first stops setWidth from clamping; TableColumn's default
            // minimum of 15 would otherwise keep a narrower main column from being matched.
            column.setMinWidth(0);
            column.setMaxWidth(Integer.MAX_VALUE);
            column.setPreferredWidth(width);
            column.setWidth(width);
        }
    }
}
