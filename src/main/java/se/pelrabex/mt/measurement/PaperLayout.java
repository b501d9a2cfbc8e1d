package se.pelrabex.mt.measurement;

/**
 * A page layout: paper size, orientation and margins.
 */
public interface PaperLayout {

    PaperSize getPaperSize();

    PaperOrientation getOrientation();

    PaperMargins getMargins();

    /**
     * @return the page width in its orientation
     */
    default Length getWidth() {
        return getOrientation() == PaperOrientation.LANDSCAPE ? getPaperSize().getHeight() : getPaperSize().getWidth();
    }

    /**
     * @return the page height in its orientation
     */
    default Length getHeight() {
        return getOrientation() == PaperOrientation.LANDSCAPE ? getPaperSize().getWidth() : getPaperSize().getHeight();
    }
}
