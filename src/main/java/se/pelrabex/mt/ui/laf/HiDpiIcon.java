package se.pelrabex.mt.ui.laf;

import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * An image icon that keeps every resolution of its image, so Java2D paints the sharpest one on
 * scaled (HiDPI) screens. Images loaded from URLs (mostly {@code icon:} URLs) are cached.
 */
public class HiDpiIcon extends ImageIcon {

    private static final Logger LOG = Logger.getLogger(HiDpiIcon.class.getName());

    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

    /**
     * An icon of the image at the given URL.
     */
    public HiDpiIcon(URL url) {
        super(load(url));
        setDescription(url.toExternalForm());
    }

    /**
     * An icon of the image at the given URL, written as text.
     */
    public HiDpiIcon(String url) {
        this(toURL(url));
    }

    /**
     * An icon of one image in several resolutions, the first being the base (1x) size.
     */
    public HiDpiIcon(Image[] images) {
        super(images.length == 1 ? images[0] : new BaseMultiResolutionImage(images));
    }

    /**
     * Empties the image cache, so the icons made from now on load their images again (for
     * instance once more icon sets have been installed).
     *
     * @return completes when the cache is ready
     */
    public static CompletableFuture<Void> initializeCache() {
        return CompletableFuture.runAsync(CACHE::clear);
    }

    /**
     * This icon as a plain image icon.
     */
    public ImageIcon getImageIcon() {
        return this;
    }

    private static Image load(URL url) {
        return CACHE.computeIfAbsent(url.toExternalForm(), key -> {
            ImageIcon icon = new ImageIcon(url);
            if (icon.getImageLoadStatus() != java.awt.MediaTracker.COMPLETE) {
                LOG.log(Level.FINE, "Could not load icon {0}", key);
            }
            return icon.getImage();
        });
    }

    private static URL toURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(url, ex);
        }
    }
}
