/*
 * Holds the three parts of a page layout as passed in, with no setters. The page width and height
 * in its orientation come from PaperLayout's default methods, which swap the paper size's width
 * and height for LANDSCAPE.
 */
package se.pelrabex.mt.measurement.impl;

import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;

/**
 * A page layout.
 */
public class DefaultPaperLayout implements PaperLayout {

    private final PaperSize paperSize;
    private final PaperOrientation orientation;
    private final PaperMargins margins;

    /**
     * @param paperSize   the paper size
     * @param orientation the orientation
     * @param margins     the margins
     */
    public DefaultPaperLayout(PaperSize paperSize, PaperOrientation orientation, PaperMargins margins) {
        // Stored as given, with no checks or copies, so the layout changes only if the objects
        // passed in do.
        this.paperSize = paperSize;
        this.orientation = orientation;
        this.margins = margins;
    }

    @Override
    public PaperSize getPaperSize() {
        return paperSize;
    }

    @Override
    public PaperOrientation getOrientation() {
        return orientation;
    }

    @Override
    public PaperMargins getMargins() {
        return margins;
    }
}
