/*
 * Exports drawings as EPS files through FreeHEP. startExport wraps the output stream in an
 * EPSGraphics2D of the given size and begins the export, and the caller draws on the returned
 * graphics. endExport then completes the file. It casts its argument back to EPSGraphics2D, so it
 * only accepts the graphics that startExport created.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.OutputStream;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.freehep.graphicsio.ps.EPSGraphics2D;

/**
 * Image exporter implementation for EPS format (FreeHEP).
 */
public class EPSImageExporter extends AbstractVectorImageExporter {

    private static final FileNameExtensionFilter EPS_FILTER = new FileNameExtensionFilter(
            "EPS Image (*.eps)", "eps");

    @Override
    public FileNameExtensionFilter getFilter() {
        return EPS_FILTER;
    }

    @Override
    public String getMimeType() {
        // EPS uses the general PostScript MIME type.
        return "application/postscript";
    }

    @Override
    protected Graphics2D startExport(OutputStream output, Dimension size) {
        EPSGraphics2D g2 = new EPSGraphics2D(output, size);
        g2.startExport();
        return g2;
    }

    @Override
    protected void endExport(Graphics2D graphics, OutputStream output) {
        ((EPSGraphics2D) graphics).endExport();
    }
}
