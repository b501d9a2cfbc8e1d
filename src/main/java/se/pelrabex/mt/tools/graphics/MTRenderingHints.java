package se.pelrabex.mt.tools.graphics;

import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

/**
 * Rendering hints used when painting on screen.
 */
public final class MTRenderingHints {

    private MTRenderingHints() {
    }

    /**
     * The desktop's text anti-aliasing settings (as the look and feel uses
     * them), plus anti-aliased shapes.
     *
     * @return a new set of hints
     */
    public static RenderingHints getDesktopRenderingHints() {
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!GraphicsEnvironment.isHeadless()) {
            Object desktopHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (desktopHints instanceof Map<?, ?> map) {
                hints.putAll(map);
                return hints;
            }
        }
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return hints;
    }
}
