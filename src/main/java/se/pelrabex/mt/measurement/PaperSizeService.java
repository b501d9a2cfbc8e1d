package se.pelrabex.mt.measurement;

import java.util.List;

/**
 * Service knowing the standard paper sizes and the page layout in use.
 */
public interface PaperSizeService {

    /**
     * @return the standard paper sizes
     */
    List<PaperSize> getSizes();

    /**
     * @param layout the page layout now in use
     */
    void setCurrentLayout(PaperLayout layout);

    /**
     * @return the page layout in use, null if none is set
     */
    PaperLayout getCurrentLayout();
}
