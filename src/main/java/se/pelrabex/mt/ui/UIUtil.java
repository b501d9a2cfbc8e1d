package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Small helpers about the mouse and window sizes.
 */
public final class UIUtil {

    private UIUtil() {
    }

    /**
     * The mouse position in the coordinates of a component, or null when the mouse is not over it.
     */
    public static Point getMousePosition(Component c) {
        if (c == null || !c.isShowing()) {
            return null;
        }
        try {
            PointerInfo info = MouseInfo.getPointerInfo();
            if (info == null) {
                return null;
            }
            Point p = info.getLocation();
            SwingUtilities.convertPointFromScreen(p, c);
            return c.contains(p) ? p : null;
        } catch (HeadlessException ex) {
            return null;
        }
    }

    /**
     * The size of a new main window: three quarters of the screen the component is on.
     */
    public static Dimension getDefaultWindowSize(Component invoker) {
        Rectangle screen = UISwingUtils.getUsableBounds(UISwingUtils.getScreen(invoker));
        return new Dimension(screen.width * 3 / 4, screen.height * 3 / 4);
    }

    /**
     * The smallest window size worth remembering: a third of the screen the component is on.
     */
    public static Dimension getMinSavableWindowSize(Component c) {
        Rectangle screen = UISwingUtils.getUsableBounds(UISwingUtils.getScreen(c));
        return new Dimension(screen.width / 3, screen.height / 3);
    }
}
