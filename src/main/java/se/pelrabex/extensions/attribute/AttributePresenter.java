package se.pelrabex.extensions.attribute;

import javax.swing.JComponent;

/**
 * A plug-in that shows attribute values of the data types it supports.
 *
 * @param <C> the kind of component it shows a value in
 */
public interface AttributePresenter<C extends JComponent> extends AttributeWidget {

    /** Creates the Swing component that shows the prepared value. */
    C createSwingPresenter(PreparedAttribute attribute, WidgetType type);

    /** Returns the prepared value as plain text. */
    String stringPresentation(PreparedAttribute attribute);
}
