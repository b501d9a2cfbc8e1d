package se.pelrabex.mt.measurement;

/**
 * How a sheet of paper is turned.
 */
public enum PaperOrientation {
    PORTRAIT,
    LANDSCAPE
}
