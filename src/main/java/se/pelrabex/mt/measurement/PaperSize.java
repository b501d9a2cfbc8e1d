package se.pelrabex.mt.measurement;

/**
 * A paper size, given in portrait orientation.
 */
public interface PaperSize {

    /**
     * @return the size's name, e.g. "A4"
     */
    String getName();

    /**
     * @return the width in portrait orientation
     */
    Length getWidth();

    /**
     * @return the height in portrait orientation
     */
    Length getHeight();
}
