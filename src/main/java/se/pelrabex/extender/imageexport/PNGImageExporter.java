package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.features.Features;

/**
 * Image exporter implementation for PNG format.
 */
public class PNGImageExporter extends AbstractImageExporter<Graphics2D> {

    private static final FileNameExtensionFilter PNG_FILTER = new FileNameExtensionFilter(
            "PNG Image (*.png)", "png");

    @Override
    public FileNameExtensionFilter getFilter() {
        return PNG_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    /**
     * Write to the stream the image for the model. The image size will be equal
     * to the minimal values to show all model.
     *
     * @param model
     *            model to be exported
     * @param language
     *            language to render
     * @param output
     *            output stream
     * @param properties
     *            Runtime properties.
     * @throws IOException
     *             on write errors.
     */
    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream output,
            Map<String, Object> properties) throws IOException {

        // Only visible layers are measured, plus a 10 px margin: extents of 170 by 90 give a
        // logical 180 by 100.
        Dimension dim = getModelSize(model, getVisibleLayers(model, properties));
        dim.width += 10;
        dim.height += 10;
        // Both factors default to 1.0. With 1.5 the logical width 180 becomes 270 pixels. Ceil
        // rounds fractional products up: 101 * 1.25 = 126.25 gives 127.
        double scaleX = getScaleProperty(properties, "hidpi.scale.x");
        double scaleY = getScaleProperty(properties, "hidpi.scale.y");

        // Compute physical image size for crisp rendering on HiDPI displays
        int physicalWidth = (int) Math.ceil(dim.width * scaleX);
        int physicalHeight = (int) Math.ceil(dim.height * scaleY);

        try {
            BufferedImage img = new BufferedImage(physicalWidth, physicalHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();

            // The fill comes before scaling and uses physical pixels, so the whole image is white.
            // An ARGB image would otherwise stay transparent.
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, physicalWidth, physicalHeight);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Scale the graphics context so that all logical coordinates
            // used during rendering map to the correct physical pixels
            g2.scale(scaleX, scaleY);
            // Set after scale, so the clip is in logical units and covers the full physical image.
            g2.setClip(0, 0, dim.width, dim.height);

            render(model, language, g2, properties);
            // Disposed before the watermark, which uses its own unscaled graphics and physical
            // pixels.
            g2.dispose();
            Features features = ExtensionFramework.getService(Features.class);
            // The watermark is drawn only for a demo license, after the model, so it lies on top.
            if (features.isDemoLicense()) {
                drawLogo(img);
            }

            ImageIO.write(img, "png", output);
        } catch (OutOfMemoryError err) {
            throw new RuntimeException("The model is to large: " + model.getTitle(), err);
        }
    }

    /**
     * Read a scale property value. Returns the value only when it is a positive
     * number, otherwise 1.0.
     *
     * @param properties runtime properties (may be null)
     * @param key the property key to look up
     * @return a scale factor greater than zero, or 1.0 when absent or invalid
     */
    private static double getScaleProperty(Map<String, Object> properties, String key) {
        if (properties != null && properties.containsKey(key)) {
            Object val = properties.get(key);
            // Only Number values count; the string "2" yields 1.0. Zero, negative numbers and NaN
            // all fail d > 0 and also give 1.0.
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                if (d > 0) {
                    return d;
                }
            }
        }
        return 1.0;
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Map<String, Object> properties) {
        ModelRenderer<Graphics2D> renderer =
                createRenderer("application/x-java-graphics", Graphics2D.class);
        // Without properties, neither attribute is set. Any value other than case-insensitive
        // "true" sets false.
        if (properties != null) {
            renderer.setAttribute(
                    "use.shadows",
                    "true".equalsIgnoreCase(Objects.toString(properties.get("use.shadows"), "false")));
            renderer.setAttribute(
                    "use.layer.opacity",
                    "true".equalsIgnoreCase(Objects.toString(properties.get("use.layer.opacity"), "false")));
        }
        return renderer;
    }

    private static void drawLogo(BufferedImage image) {
        BufferedImage watermark = null;
        try {
            watermark = ImageIO.read(PNGImageExporter.class.getResource("/images/watermark.png"));
        } catch (IOException ex) {
            Logger.getLogger(PNGImageExporter.class.getName()).log(Level.WARNING, null, ex);
        }
        Graphics2D g2 = image.createGraphics();
        g2.setClip(0, 0, image.getWidth(), image.getHeight());

        // Adding 1 covers the last partial tile. A width of 270 with 100 px tiles gives 3 columns,
        // and the clip cuts off the overflow.
        int vertical = image.getHeight() / watermark.getHeight() + 1;
        int horizontal = image.getWidth() / watermark.getWidth() + 1;
        for (int xi = 0; xi < horizontal; xi++) {
            for (int yi = 0; yi < vertical; yi++) {
                g2.drawImage(watermark, xi * watermark.getWidth(), yi
                        * watermark.getHeight(), watermark.getWidth(), watermark.getHeight(),
                        null);
            }
        }
        g2.dispose();
    }
}
