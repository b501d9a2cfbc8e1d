/*
 * Exports drawings as SVG through Apache Batik. startExport builds an empty SVG DOM document and
 * an SVGGraphics2D of the canvas size, which records the drawing calls. endExport serializes the
 * recorded drawing as UTF-8 onto the stream and disposes the graphics. Raster images drawn on the
 * graphics are embedded as Base64 PNG through the nested handler. endExport casts its graphics
 * back to SVGGraphics2D, so it needs the object that startExport returned.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.batik.svggen.ImageHandlerBase64Encoder;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.w3c.dom.Document;

/**
 * Image exporter implementation for SVG format (Apache Batik svggen).
 */
public class SVGImageExporter extends AbstractVectorImageExporter {

    private static final FileNameExtensionFilter SVG_FILTER = new FileNameExtensionFilter(
            "SVG Image (*.svg)", "svg");

    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    @Override
    public FileNameExtensionFilter getFilter() {
        return SVG_FILTER;
    }

    @Override
    public String getMimeType() {
        return "image/svg+xml";
    }

    @Override
    protected Graphics2D startExport(OutputStream output, Dimension size) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .getDOMImplementation().createDocument(SVG_NS, "svg", null);
            SVGGeneratorContext context = SVGGeneratorContext.createDefault(document);
            context.setImageHandler(new PNGImageHandler());
            // The false argument keeps text as SVG text elements instead of converting glyphs to
            // outline shapes.
            SVGGraphics2D g2 = new SVGGraphics2D(context, false);
            g2.setSVGCanvasSize(size);
            return g2;
        } catch (ParserConfigurationException ex) {
            // The parser setup failure is wrapped so that callers only deal with IOException.
            throw new IOException("Could not create the SVG document", ex);
        }
    }

    @Override
    protected void endExport(Graphics2D graphics, OutputStream output) throws IOException {
        // The writer is flushed but not closed, so the output stream stays open for the caller to
        // close. The true argument passed to stream writes styles as CSS.
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        ((SVGGraphics2D) graphics).stream(writer, true);
        writer.flush();
        graphics.dispose();
    }

    /**
     * Embeds images as Base64 PNG, written with ImageIO.
     */
    private static final class PNGImageHandler extends ImageHandlerBase64Encoder {

        @Override
        public void encodeImage(RenderedImage image, OutputStream out) throws SVGGraphics2DIOException {
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException ex) {
                // The I/O failure is rewrapped in the only checked exception that encodeImage is
                // declared to throw.
                throw new SVGGraphics2DIOException(ex);
            }
        }
    }
}
