package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;

/**
 * The attribute table of a model: a row for the model itself and one for each symbol placed in it; the
 * first column holds the titles, the others the values of the attribute types. Every value is a
 * {@link Cell}; writing a cell saves the attribute of its symbol.
 */
public class AttributeTableModel extends AbstractTableModel implements AttributeEventHandler.AttributeListener {

    private static final long serialVersionUID = 1L;
    /** The header of the title column, a key of the language bundle. */
    static final String TITLE_HEADER = "Name";

    private final ModelingModel model;
    private final List<Row<?>> rows = new ArrayList<>();
    private List<MTAttributeType> attributeTypes = new ArrayList<>();

    private final ModelingModelListener modelListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(ModelingModelEvent evt) {
            int id = evt.getID();
            if (id == ModelingModelEvent.TYPES_CHANGED || id == ModelingModelEvent.CONTENT_CHANGED
                    || id == ModelingModelEvent.MODEL_DATA_CHANGED || id == ModelingModelEvent.SELECT) {
                if (SwingUtilities.isEventDispatchThread()) {
                    refreshRows();
                } else {
                    SwingUtilities.invokeLater(AttributeTableModel.this::refreshRows);
                }
            }
        }
    };

    public AttributeTableModel(ModelingModel model, ResourceBundle resources) {
        this.model = model;
        model.addModelingModelListener(modelListener);
        buildRows();
    }

    /** Sets the attribute types shown as columns (after the title column). */
    public void setAttributeTypes(List<MTAttributeType> types) {
        attributeTypes = new ArrayList<>(types);
        rows.forEach(Row::createCells);
        fireTableStructureChanged();
    }

    public void dispose() {
        model.removeModelingModelListener(modelListener);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return attributeTypes.size() + 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rows.get(rowIndex).getCell(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Cell.class;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? TITLE_HEADER : attributeTypes.get(column - 1).getTitle();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex > 0 && rows.get(rowIndex).getRowObject() instanceof MTCompleteSymbol;
    }

    /** Returns the header of the column: the title column's language key, else the attribute type. */
    public Object getHeaderObject(int column) {
        return column == 0 ? TITLE_HEADER : attributeTypes.get(column - 1);
    }

    public Row<?> getRow(int index) {
        return rows.get(index);
    }

    /** Returns the row of the symbol, or null. */
    public Row<?> getRow(MTCompleteSymbol symbol) {
        return symbol == null ? null : find(symbol.getID(), false);
    }

    /** Returns the row of the model, or null. */
    public Row<?> getRow(MTCompleteModel modelData) {
        return modelData == null ? null : find(modelData.getID(), true);
    }

    /** Returns the index of the cell's row, or -1. */
    public int getRow(Cell cell) {
        return cell.getRow().getIndex();
    }

    /** Returns the column index of the cell. */
    public int getColumn(Cell cell) {
        return cell.column;
    }

    /** Returns the type of the row's object: the model type or a symbol type. */
    public Type getType(int row) {
        MTDataObject o = rows.get(row).getRowObject();
        return o instanceof MTSymbol s ? s.getType() : model.getModelType();
    }

    /** Returns the vertices of the model that show the row's symbol (none for the model row). */
    public List<MTCompleteVertex> getVertices(Row<?> row) {
        if (row == null || !(row.getRowObject() instanceof MTSymbol symbol)) {
            return Collections.emptyList();
        }
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteVertex v : model.getVertices()) {
            if (v.getSymbol().getID() == symbol.getID()) {
                result.add(v);
            }
        }
        return result;
    }

    @Override
    public void attributesChanged(MTSymbol symbol) {
        Row<?> row = find(symbol.getID(), false);
        if (row == null) {
            return;
        }
        for (int c = 0; c < getColumnCount(); c++) {
            Cell cell = row.getCell(c);
            Object old = cell.value;
            cell.load();
            if (!java.util.Objects.equals(old, cell.value)) {
                fireTableCellUpdated(row.getIndex(), c);
            }
        }
    }

    @Override
    public void attributeTypesChanged() {
        fireTableDataChanged();
    }

    private Row<?> find(long id, boolean modelRow) {
        for (Row<?> r : rows) {
            if (r.getRowObject().getID() == id && (r.getRowObject() instanceof MTCompleteModel) == modelRow) {
                return r;
            }
        }
        return null;
    }

    private void buildRows() {
        rows.clear();
        rows.add(new Row<>(model.getModelData(), 0));
        Map<Long, MTCompleteSymbol> symbols = new LinkedHashMap<>();
        for (MTCompleteVertex v : model.getVertices()) {
            symbols.putIfAbsent(v.getSymbol().getID(), v.getSymbol());
        }
        for (MTCompleteSymbol s : symbols.values()) {
            rows.add(new Row<>(s, rows.size()));
        }
    }

    /** Rebuilds the rows when the model's symbols changed, else refreshes the titles. */
    private void refreshRows() {
        List<Long> before = rows.stream().map(r -> r.getRowObject().getID()).toList();
        buildRows();
        List<Long> after = rows.stream().map(r -> r.getRowObject().getID()).toList();
        if (before.equals(after)) {
            fireTableRowsUpdated(0, rows.size() - 1);
        } else {
            fireTableDataChanged();
        }
    }

    /**
     * A row: the model or one symbol, with its cells.
     *
     * @param <T> the kind of object the row shows
     */
    public final class Row<T extends MTDataObject & MTNamedObject> {
        private final T rowObject;
        private final int index;
        private Cell[] cells;

        Row(T rowObject, int index) {
            this.rowObject = rowObject;
            this.index = index;
            createCells();
        }

        private void createCells() {
            cells = new Cell[getColumnCount()];
            for (int c = 0; c < cells.length; c++) {
                cells[c] = new Cell(this, c, c == 0 ? null : attributeTypes.get(c - 1));
                cells[c].load();
            }
        }

        public T getRowObject() {
            return rowObject;
        }

        /** Returns the index of the row in the table model. */
        public int getIndex() {
            return index;
        }

        public Cell getCell(int column) {
            return cells[column];
        }

        public boolean isRevisionLocked() {
            return rowObject.isRevisionLocked();
        }
    }

    /**
     * One value of the table: the title of the row's object (no attribute type), or the value of one
     * attribute of it.
     */
    public final class Cell {
        private final Row<?> row;
        private final int column;
        private final MTAttributeType attributeType;
        private Object value;

        Cell(Row<?> row, int column, MTAttributeType attributeType) {
            this.row = row;
            this.column = column;
            this.attributeType = attributeType;
        }

        /** Reads the value from the row's object. */
        private void load() {
            MTDataObject o = row.getRowObject();
            if (attributeType == null) {
                value = o instanceof MTSymbol s ? s.getTitle(model.getLanguage())
                        : ((MTCompleteModel) o).getTitle(model.getLanguage());
                if (value == null) {
                    value = "";
                }
            } else if (o instanceof MTCompleteSymbol s) {
                MTAttribute a = s.getAttribute(attributeType);
                value = a == null || a.getData() == null ? "" : a.getData();
            } else {
                value = "";
            }
        }

        public Row<?> getRow() {
            return row;
        }

        /** Returns the attribute type, or null for the title cell. */
        public MTAttributeType getAttributeType() {
            return attributeType;
        }

        public Object getValue() {
            return value;
        }

        /** Returns the kind of value: "title", or the data type ID of the attribute type. */
        public String getValueType() {
            return attributeType == null ? "title" : attributeType.getDataType();
        }

        /** Writes the value to the symbol's attribute in the current language and saves the symbol. */
        public void setValue(Object newValue) {
            if (attributeType == null || !(newValue instanceof String text)
                    || !(row.getRowObject() instanceof MTCompleteSymbol symbol)) {
                return;
            }
            if (text.equals(value)) {
                return;
            }
            symbol.getAttribute(attributeType).setData(model.getLanguage(), text);
            symbol.save();
            value = text;
            fireTableCellUpdated(row.getIndex(), column);
        }
    }
}
