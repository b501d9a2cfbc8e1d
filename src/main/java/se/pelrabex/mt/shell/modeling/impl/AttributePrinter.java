package se.pelrabex.mt.shell.modeling.impl;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.table.TableModel;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Prints a table of attribute values as text: tab-separated columns, one line a row, each value shown
 * the way its presenter shows it as a string.
 */
public final class AttributePrinter {

    private AttributePrinter() {
    }

    /**
     * Prints the table in the background.
     *
     * @param table rows of {@link AttributeTableModel.Cell}s or plain values (such as a header row)
     * @param presenters the presenters of the data types
     * @param dataTypes the attribute data types
     * @param language the language the values are in
     * @return the text, when done
     */
    public static CompletableFuture<String> print(TableModel table, Set<AttributePresenter> presenters,
            Set<AttributeDataType> dataTypes, MTLanguage language) {
        Set<AttributePresenter> presentersCopy = Set.copyOf(presenters);
        Set<AttributeDataType> dataTypesCopy = Set.copyOf(dataTypes);
        int rows = table.getRowCount();
        int columns = table.getColumnCount();
        Object[][] values = new Object[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                values[r][c] = table.getValueAt(r, c);
            }
        }
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder text = new StringBuilder();
            for (Object[] row : values) {
                for (int c = 0; c < row.length; c++) {
                    if (c > 0) {
                        text.append('\t');
                    }
                    text.append(clean(toText(row[c], presentersCopy, dataTypesCopy)));
                }
                text.append('\n');
            }
            return text.toString();
        });
    }

    private static String toText(Object value, Set<AttributePresenter> presenters, Set<AttributeDataType> dataTypes) {
        if (!(value instanceof AttributeTableModel.Cell cell)) {
            return value == null ? "" : value.toString();
        }
        Object raw = cell.getValue();
        String text = raw == null ? "" : raw.toString();
        MTAttributeType type = cell.getAttributeType();
        if (type == null || text.isEmpty()) {
            return text;
        }
        AttributeDataType dataType = dataTypes.stream().filter(d -> d.getID().equals(type.getDataType()))
                .findFirst().orElse(null);
        if (dataType == null) {
            return text;
        }
        for (AttributePresenter presenter : presenters) {
            if (presenter.isSupported(dataType)) {
                PreparedAttribute prepared = presenter.prepare(text, type.getRefinement(), dataType,
                        cell.getRow().getRowObject().getUUID());
                return presenter.stringPresentation(prepared);
            }
        }
        return text;
    }

    /** Tabs and line breaks inside a value would break the table; they become spaces. */
    private static String clean(String text) {
        return text == null ? "" : text.replaceAll("[\\t\\r\\n]+", " ");
    }
}
