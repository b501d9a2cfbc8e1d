package se.pelrabex.mt.tools.graphics;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Image and display helpers.
 */
public final class GraphicsUtil {

    /**
     * Size of the blank image given for a missing image.
     */
    private static final int PLACEHOLDER_SIZE = 32;

    private GraphicsUtil() {
    }

    /**
     * Whether the default screen has a scale factor of two or more (a Retina
     * display on macOS).
     *
     * @return true on a high density screen; false when headless
     */
    public static boolean isRetinaDisplay() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        AffineTransform transform = device.getDefaultConfiguration().getDefaultTransform();
        return transform.getScaleX() >= 2.0;
    }

    /**
     * Loads an image completely (not lazily, as Toolkit images are). A
     * missing or unreadable image gives a blank, transparent placeholder.
     *
     * @param url the image, may be null
     * @return the loaded image
     */
    public static Image getLoadedImage(URL url) {
        if (url != null) {
            try {
                BufferedImage image = ImageIO.read(url);
                if (image != null) {
                    return image;
                }
            } catch (IOException ex) {
                Logger.getLogger(GraphicsUtil.class.getName()).log(Level.WARNING, "Could not read image " + url, ex);
            }
        }
        return new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Scales an image down, keeping its proportions, so that it fits in the
     * given size.
     *
     * @param image  the image
     * @param width  the largest width
     * @param height the largest height
     * @return the scaled image (the image itself if it already fits)
     */
    public static BufferedImage fit(BufferedImage image, int width, int height) {
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        if (scale >= 1.0) {
            return image;
        }
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return result;
    }
}
