package se.pelrabex.extensions.ui.fielddrawables;

import java.awt.BasicStroke;
import java.awt.Color;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Edits the field decorators of a colour profile: the fill, stroke and label
 * colour symbols get from the values of their fields.
 */
public interface FieldDrawablesEditor {

    /** Prepares the editor for the colour profile with the title. */
    void init(String colorProfileTitle);

    /** Returns the component of the editor. */
    JComponent getUI();

    /** Sets the symbol type whose decorators are edited, or null for none. */
    void setSymbolType(SymbolType symbolType);

    /** Tells whether the symbol type has decorators in this profile. */
    boolean isDecoratorsAvailableFor(SymbolType symbolType);

    /** Sets the listener run when the selected decorator changes. */
    void setDecoratorChangeListener(Runnable listener);

    /** Tells whether a decorator is selected, so that colour changes go to it. */
    boolean isDecoratorActive();

    /** Returns the fill of the selected decorator. */
    MTColorTransformer getFill();

    /** Sets the fill of the selected decorator. */
    void setFill(MTColorTransformer fill);

    /** Returns the stroke colour of the selected decorator. */
    Color getStrokeColor();

    /** Sets the stroke colour of the selected decorator. */
    void setStrokeColor(Color color);

    /** Returns the stroke of the selected decorator. */
    BasicStroke getStroke();

    /** Sets the stroke of the selected decorator. */
    void setStroke(BasicStroke stroke);

    /** Returns the label colour of the selected decorator. */
    MTColorTransformer getLabelColor();

    /** Sets the label colour of the selected decorator. */
    void setLabelColor(Color color);

    /** Drops all decorators of the profile, back to the defaults. */
    void reset();

    /** Saves the decorators of the profile. */
    void save();

    /** Moves the decorators of a renamed colour profile to its new title. */
    void updateColorProfileTitle(String oldTitle, String newTitle);
}
