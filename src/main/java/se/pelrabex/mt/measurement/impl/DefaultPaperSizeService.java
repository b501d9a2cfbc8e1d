/*
 * Offers a fixed list of nine paper sizes and holds one current layout that callers set and read.
 * Each size is given in portrait, width first, in millimetres for the A series and in inches for
 * the rest.
 */
package se.pelrabex.mt.measurement.impl;

import java.util.List;

import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.measurement.Unit;

/**
 * The standard ISO A and North American paper sizes, named as repository
 * configurations name them ("A4", "Letter" ...).
 */
public class DefaultPaperSizeService implements PaperSizeService {

    /**
     * List.of makes the list unmodifiable, so getSizes can return the same list to every caller.
     */
    private static final List<PaperSize> SIZES = List.of(
            new DefaultPaperSize("A0", 841, 1189, Unit.MM),
            new DefaultPaperSize("A1", 594, 841, Unit.MM),
            new DefaultPaperSize("A2", 420, 594, Unit.MM),
            new DefaultPaperSize("A3", 297, 420, Unit.MM),
            new DefaultPaperSize("A4", 210, 297, Unit.MM),
            new DefaultPaperSize("A5", 148, 210, Unit.MM),
            new DefaultPaperSize("Letter", 8.5, 11, Unit.IN),
            new DefaultPaperSize("Legal", 8.5, 14, Unit.IN),
            new DefaultPaperSize("Tabloid", 11, 17, Unit.IN));

    /**
     * volatile, so a layout set on one thread is seen by reads on another; null until
     * setCurrentLayout is first called.
     */
    private volatile PaperLayout currentLayout;

    @Override
    public List<PaperSize> getSizes() {
        return SIZES;
    }

    @Override
    public void setCurrentLayout(PaperLayout layout) {
        this.currentLayout = layout;
    }

    @Override
    public PaperLayout getCurrentLayout() {
        return currentLayout;
    }
}
