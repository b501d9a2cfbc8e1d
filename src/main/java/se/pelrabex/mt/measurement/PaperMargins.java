package se.pelrabex.mt.measurement;

/**
 * The margins of a printed page.
 */
public interface PaperMargins {

    Length getLeft();

    Length getRight();

    Length getTop();

    Length getBottom();
}
