/*
 * Tests the handler that CustomURLStreamHandlerFactory returns for the "icon" protocol, which
 * turns icon specs into images. Most tests take the handler from the factory and pass it straight
 * to the URL constructor, so they work without registering the factory for the whole JVM. The
 * tests expect a blank, transparent square of the requested size where no art exists. They expect
 * real art when the mt.icon.theme property selects a collection that has it, and they expect other
 * protocols to be left alone. Only the last test installs the factory globally.
 */
package galvovan.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.tools.URLS;

class IconURLTest {

    private final CustomURLStreamHandlerFactory factory = new CustomURLStreamHandlerFactory();

    /**
     * The null context plus an explicit handler let "icon:" specs parse even when no factory is
     * installed; a null result from ImageIO fails the test with the spec as its message.
     */
    private BufferedImage read(String spec) throws IOException {
        URLStreamHandler handler = factory.createURLStreamHandler("icon");
        BufferedImage image = ImageIO.read(new URL(null, spec, handler));
        assertNotNull(image, spec);
        return image;
    }

    @Test
    void otherProtocolsAreLeftToTheJdk() {
        // A factory returning null for a protocol makes java.net.URL fall back to the JDK's
        // built-in handler for it.
        assertNull(factory.createURLStreamHandler("http"));
        assertNull(factory.createURLStreamHandler("file"));
        assertNull(factory.createURLStreamHandler("jar"));
    }

    @Test
    void missingArtIsABlankImageOfTheAskedSize() throws IOException {
        for (String spec : new String[]{"icon:t24/no_such_icon.png", "icon:24/pdf.png", "icon:t48/user_delete.png",
                "icon:o16/color1=334455&color2=334455/draft_small.png", "icon:model/32/some.model.type"}) {
            BufferedImage image = read(spec);
            // The expected size comes from the spec's digits, checked from largest down;
            // "icon:t48/user_delete.png" gives 48, "icon:model/32/some.model.type" gives 32, and
            // the o16 spec, holding none of 48, 32 or 24, falls through to 16.
            int size = spec.contains("48") ? 48 : spec.contains("32") ? 32 : spec.contains("24") ? 24 : 16;
            assertEquals(size, image.getWidth(), spec);
            assertEquals(size, image.getHeight(), spec);
            // Shifting the ARGB pixel right by 24 leaves its alpha byte, and zero means the centre
            // pixel is fully transparent.
            assertEquals(0, image.getRGB(size / 2, size / 2) >>> 24, spec + " is transparent");
        }
    }

    @Test
    void existingArtIsServedFromTheIconTheme() throws IOException {
        String theme = System.getProperty("mt.icon.theme");
        // The old value is kept so the finally block can restore it; System.setProperty rejects
        // null, so an absent value is cleared instead.
        System.setProperty("mt.icon.theme", "O_COLLECTION");
        try {
            BufferedImage art = read("icon:t24/test_art.png");
            // A 5 by 7 image can only be the real art, since a missing icon would come back as a
            // 24 by 24 square.
            assertEquals(5, art.getWidth());
            assertEquals(7, art.getHeight());
            // the other collection has no such art
            assertEquals(24, read("icon:i24/test_art.png").getWidth());
        } finally {
            if (theme == null) {
                System.clearProperty("mt.icon.theme");
            } else {
                System.setProperty("mt.icon.theme", theme);
            }
        }
    }

    @Test
    void urlsResolveOnceTheFactoryIsInstalled() throws IOException {
        try {
            URL.setURLStreamHandlerFactory(factory);
        } catch (Error alreadySet) {
            // another test installed it: the application's factory is set once per JVM
        }
        // With the factory installed, the spec is expected to resolve without a handler being
        // passed in.
        BufferedImage image = ImageIO.read(URLS.createURL("icon:t16/trash.png"));
        assertEquals(16, image.getWidth());
        // Ordinary protocols must still parse after installation.
        assertEquals("https", new URL("https://example.org/").getProtocol());
    }
}
