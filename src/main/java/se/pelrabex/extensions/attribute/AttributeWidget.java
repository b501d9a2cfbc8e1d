package se.pelrabex.extensions.attribute;

import java.util.Set;

/**
 * Common part of the plug-ins that show or edit attribute values of a data type.
 */
public interface AttributeWidget {

    /**
     * Where a widget is shown.
     */
    enum WidgetType {
        /** In a cell of the attribute table. */
        CELL
    }

    /** Returns the unique id of the widget. */
    String getID();

    /** Returns the name of the widget. */
    String getName();

    /** Tells whether the widget handles values of the given data type. */
    boolean isSupported(AttributeDataType dataType);

    /** Returns the places the widget can be shown in. */
    Set<WidgetType> getSupportedWidgetTypes();

    /** Prepares a stored value for showing or editing; may be slow and is called off the EDT. */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID);
}
