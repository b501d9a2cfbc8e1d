/*
 * Exports drawings as EMF files through FreeHEP. startExport wraps the output stream in an
 * EMFGraphics2D of the given size and begins the export, and the caller then draws on the returned
 * graphics. endExport finishes the file. It casts its graphics back to EMFGraphics2D, so it must
 * receive the object that startExport returned.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.OutputStream;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Image exporter implementation for EMF format (FreeHEP).
 */
public class EMFImageExporter extends AbstractVectorImageExporter {

    private static final FileNameExtensionFilter EMF_FILTER = new FileNameExtensionFilter(
            "EMF Image (*.emf)", "emf");

    @Override
    public FileNameExtensionFilter getFilter() {
        return EMF_FILTER;
    }

    @Override
    public String getMimeType() {
        return "image/emf";
    }

    @Override
    protected Graphics2D startExport(OutputStream output, Dimension size) {
        EMFGraphics2D g2 = new EMFGraphics2D(output, size);
        g2.startExport();
        return g2;
    }

    @Override
    protected void endExport(Graphics2D graphics, OutputStream output) {
        ((EMFGraphics2D) graphics).endExport();
    }
}
