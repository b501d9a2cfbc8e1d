package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Creates icons that show how symbol variants and model types are drawn.
 */
public interface DrawableIconFactory {

    /** Creates an icon of the given size showing the symbol variant. */
    Icon createDrawableIcon(SymbolVariant variant, Dimension size);

    /** Creates an icon of the given size for the model type. */
    Icon createDrawableIcon(ModelType modelType, Dimension size);
}
