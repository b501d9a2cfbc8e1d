/*
 * Shared export flow for vector image formats. write measures the visible layers of the model,
 * adds a margin and asks the subclass to open a Graphics2D of that size. It then renders onto that
 * graphics, tiles the watermark over the result when the licence calls for it, and hands the
 * graphics back to the subclass to finish the document. The renderer is looked up per export and
 * receives the shadow and layer-opacity switches from the export properties.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.features.Features;

/**
 * Base of the exporters to vector formats: the model is rendered onto the
 * format's Graphics2D, sized to show the whole model. On the demo licence the
 * watermark is drawn over it, as in the PNG export.
 */
abstract class AbstractVectorImageExporter extends AbstractImageExporter<Graphics2D> {

    /**
     * Classpath resource path, resolved relative to the class loader's root because of the leading
     * slash.
     */
    private static final String WATERMARK = "/images/watermark.png";

    /**
     * Creates the format's graphics writing to the output.
     */
    protected abstract Graphics2D startExport(OutputStream output, Dimension size) throws IOException;

    /**
     * Completes the document and writes what is left of it to the output.
     */
    protected abstract void endExport(Graphics2D graphics, OutputStream output) throws IOException;

    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream output,
            Map<String, Object> properties) throws IOException {
        // The model size covers only the layers chosen by the properties; 5 units are then added
        // on each side, so a 300 by 200 model gives a 310 by 210 page.
        Dimension dim = getModelSize(model, getVisibleLayers(model, properties));
        dim.width += 10;
        dim.height += 10;

        // Subclasses must return a ready Graphics2D here; the hints and clip are set before
        // rendering so drawing outside the page is cut off.
        Graphics2D g2 = startExport(output, dim);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setClip(0, 0, dim.width, dim.height);
        render(model, language, g2, properties);
        // A missing Features service is treated like the demo licence, so the watermark is drawn
        // unless a service says otherwise.
        Features features = ExtensionFramework.getService(Features.class);
        if (features == null || features.isDemoLicense()) {
            drawWatermark(g2, dim);
        }
        // endExport runs only after the watermark, so the watermark ends up inside the finished
        // document.
        endExport(g2, output);
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Map<String, Object> properties) {
        // A missing renderer is a setup error rather than an I/O problem, hence the unchecked
        // exception.
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        if (renderer == null) {
            throw new IllegalStateException("No renderer for images is registered");
        }
        // Without properties the renderer keeps its own defaults; with them, each flag is true
        // only for a value whose string form is "true" in any case, so "TRUE" and Boolean.TRUE
        // switch it on while a missing key or "yes" turn it off.
        if (properties != null) {
            renderer.setAttribute("use.shadows",
                    "true".equalsIgnoreCase(Objects.toString(properties.get("use.shadows"), "false")));
            renderer.setAttribute("use.layer.opacity",
                    "true".equalsIgnoreCase(Objects.toString(properties.get("use.layer.opacity"), "false")));
        }
        return renderer;
    }

    private static void drawWatermark(Graphics2D g2, Dimension dim) throws IOException {
        BufferedImage watermark;
        // The image is read afresh on every export, and the stream is closed even when decoding
        // fails.
        try (InputStream in = AbstractVectorImageExporter.class.getResourceAsStream(WATERMARK)) {
            watermark = in == null ? null : ImageIO.read(in);
        }
        if (watermark == null) {
            throw new IOException("The demo watermark " + WATERMARK + " is missing");
        }
        // The image is tiled from the top-left corner at its natural size; a 310 by 210 page with
        // a 100 by 100 image gets tiles at x 0, 100, 200, 300 and y 0, 100, 200, twelve in all,
        // and the clip trims those that overhang the edge.
        for (int x = 0; x < dim.width; x += watermark.getWidth()) {
            for (int y = 0; y < dim.height; y += watermark.getHeight()) {
                g2.drawImage(watermark, x, y, watermark.getWidth(), watermark.getHeight(), null);
            }
        }
    }
}
