package se.pelrabex.extensions.print;

import java.awt.Frame;
import java.util.Map;

/**
 * Prints models, to PDF among others.
 */
public interface PrintService {

    /** Shows the print dialog over the owner, with the given print options such as "use.shadows". */
    void showPrintDialog(Frame owner, Map<String, Object> options);
}
