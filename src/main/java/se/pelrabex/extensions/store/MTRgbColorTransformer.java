package se.pelrabex.extensions.store;

import java.awt.Color;
import java.util.Objects;

/**
 * A color transformer that draws with one fixed color, whatever the base color.
 */
public final class MTRgbColorTransformer implements MTColorTransformer {

    private final Color color;

    /**
     * Creates a transformer that draws with the given color.
     *
     * @param color the color
     */
    public MTRgbColorTransformer(Color color) {
        this.color = Objects.requireNonNull(color);
    }

    /** Returns the color this transformer draws with. */
    public Color getColor() {
        return color;
    }

    @Override
    public Color transform(Color baseColor) {
        return color;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTRgbColorTransformer other && color.equals(other.color);
    }

    @Override
    public int hashCode() {
        return color.hashCode();
    }
}
