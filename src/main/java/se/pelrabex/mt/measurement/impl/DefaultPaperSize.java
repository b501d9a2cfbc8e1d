package se.pelrabex.mt.measurement.impl;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.Unit;

/**
 * A named paper size.
 */
public class DefaultPaperSize implements PaperSize {

    private final String name;
    private final Length width;
    private final Length height;

    /**
     * @param name   the name
     * @param width  the width in portrait orientation
     * @param height the height in portrait orientation
     * @param unit   the unit of width and height
     */
    public DefaultPaperSize(String name, double width, double height, Unit unit) {
        this.name = name;
        this.width = new Length(width, unit);
        this.height = new Length(height, unit);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Length getWidth() {
        return width;
    }

    @Override
    public Length getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return name + " (" + width + " x " + height + ")";
    }
}
