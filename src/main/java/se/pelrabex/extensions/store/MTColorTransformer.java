package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * Turns the base color of a symbol (its fill or label) into the color it is drawn with in a color scheme.
 */
public interface MTColorTransformer {

    /** Returns the color to draw with in place of the given base color. */
    Color transform(Color baseColor);
}
