package se.pelrabex.extensions.attribute;

import javax.swing.JComponent;

/**
 * A plug-in that edits attribute values of the data types it supports.
 */
public interface AttributeEditor extends AttributeWidget {

    /** Creates the Swing component that edits the prepared value of the edit, reporting to the callback. */
    JComponent createSwingEditor(Edit edit, EditCallback callback, WidgetType type);
}
