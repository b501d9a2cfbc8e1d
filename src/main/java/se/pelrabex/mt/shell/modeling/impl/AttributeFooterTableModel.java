/*
 * Serves the attribute table's footer: one row whose cell in each column holds that column's
 * aggregator object, not the aggregated text. aggregate(column) produces the text from the rows
 * the sorter shows, so rows a filter hides are not counted. The chosen aggregators are kept per
 * attribute type, and the title column always counts. Changes to the table or the sorter are
 * passed on as footer events so the footer repaints.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import galvovan.language.Babel;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;

/**
 * The one-row footer of the attribute table: for each column, an aggregate (by default the count of
 * filled-in values) over the rows the table shows.
 */
public class AttributeFooterTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final AttributeTableModel table;
    private final TableRowSorter<AttributeTableModel> sorter;
    /**
     * Keyed by attribute type UUID rather than by column index, so a choice follows its attribute
     * type when the columns are rebuilt or reordered.
     */
    private final Map<String, AttributeAggregator> chosen = new HashMap<>();
    private final Set<AttributeDataType> dataTypes = new HashSet<>();

    /** Counts the filled-in values. */
    private final AttributeAggregator count = new AttributeAggregator() {
        @Override
        public String getName() {
            return Babel.getInstance().getLanguageBundle().getString("AttributeFooterTableModel.count");
        }

        @Override
        public boolean isSupported(AttributeDataType dataType) {
            return true;
        }

        @Override
        public String aggregate(List<String> values) {
            // Null and blank values are skipped: for the values "a", "", null and " " the result
            // is "1".
            return Long.toString(values.stream().filter(v -> v != null && !v.isBlank()).count());
        }
    };

    public AttributeFooterTableModel(AttributeTableModel table, TableRowSorter<AttributeTableModel> sorter) {
        this.table = table;
        this.sorter = sorter;
        table.addTableModelListener(e -> {
            // AbstractTableModel marks a structure change with HEADER_ROW; the footer passes it on
            // as a structure change so its columns are rebuilt, and anything else as a data
            // change.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        });
        // Sorting or filtering changes which rows are shown, so every aggregate must be worked out
        // again.
        sorter.addRowSorterListener(e -> fireTableDataChanged());
    }

    /** Returns the aggregator every column starts with. */
    public AttributeAggregator getDefaultAggregator() {
        return count;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        // The same count as the table, title column included, so footer column i lines up with
        // table column i.
        return table.getColumnCount();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return AttributeAggregator.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The cell holds the aggregator itself; the aggregated text comes only from
        // aggregate(column).
        return getAggregator(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 0, the title column, cannot be edited because getAggregator fixes it to the
        // count.
        return columnIndex > 0;
    }

    /** Returns the attribute type of the column, or null for the title column. */
    public MTAttributeType getAttributeType(int column) {
        Object header = table.getHeaderObject(column);
        // The header of column 0 is the title column's language key, a String, so it yields null
        // here.
        return header instanceof MTAttributeType t ? t : null;
    }

    /** Returns the aggregator of the column. */
    public AttributeAggregator getAggregator(int column) {
        MTAttributeType type = getAttributeType(column);
        // A column whose attribute type has no chosen aggregator, and the title column, both fall
        // back to count.
        return type == null ? count : chosen.getOrDefault(type.getUUID(), count);
    }

    /** Sets the aggregator of the column. */
    public void setAttributeAggregator(int column, AttributeAggregator aggregator) {
        MTAttributeType type = getAttributeType(column);
        // A null aggregator, or the title column, is ignored and fires no event.
        if (type != null && aggregator != null) {
            chosen.put(type.getUUID(), aggregator);
            fireTableCellUpdated(0, column);
        }
    }

    /** Aggregates the column's values over the rows the table shows. */
    public String aggregate(int column) {
        List<String> values = new ArrayList<>();
        // Goes over view rows and converts each one to a model index: with four rows and one
        // filtered out, three values are aggregated.
        for (int i = 0; i < sorter.getViewRowCount(); i++) {
            int row = sorter.convertRowIndexToModel(i);
            Object value = table.getRow(row).getCell(column).getValue();
            values.add(value == null ? null : value.toString());
        }
        return getAggregator(column).aggregate(values);
    }

    public void addDataType(AttributeDataType dataType) {
        dataTypes.add(dataType);
    }

    /** Forgets the data type; columns of that type go back to the default aggregator. */
    public void removeDataType(AttributeDataType dataType) {
        dataTypes.remove(dataType);
        // Starts at 1 to skip the title column, and only looks at columns the table has now; a
        // choice for an attribute type that is not currently a column stays in place.
        for (int c = 1; c < getColumnCount(); c++) {
            MTAttributeType type = getAttributeType(c);
            // The data type's ID is matched against the attribute type's data type string.
            if (type != null && dataType.getID().equals(type.getDataType())) {
                chosen.remove(type.getUUID());
            }
        }
        fireTableDataChanged();
    }
}
