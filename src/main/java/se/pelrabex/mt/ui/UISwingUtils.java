package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;

import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;

/**
 * Window, screen, file chooser and look-and-feel helpers.
 */
public final class UISwingUtils {

    private static final Logger LOG = Logger.getLogger(UISwingUtils.class.getName());

    /** True when running on Windows. */
    public static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private UISwingUtils() {
    }

    /**
     * Installs the Pelrabex look and feel.
     *
     * @param internationalFont use the logical Dialog font, which covers every script, for all texts
     */
    public static void initLAF(boolean internationalFont) {
        try {
            UIManager.setLookAndFeel(new PelrabexLookAndFeel());
        } catch (UnsupportedLookAndFeelException ex) {
            LOG.log(Level.WARNING, "Could not install the look and feel", ex);
        }
        if (internationalFont) {
            for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                if (UIManager.get(key) instanceof FontUIResource font) {
                    UIManager.put(key, new FontUIResource(java.awt.Font.DIALOG, font.getStyle(), font.getSize()));
                }
            }
        }
    }

    /**
     * The screen a component is on, or the default screen when it is not shown.
     */
    public static GraphicsConfiguration getScreen(Component c) {
        GraphicsConfiguration gc = c == null ? null : c.getGraphicsConfiguration();
        return gc != null ? gc : defaultScreen();
    }

    /**
     * The default screen, or null when there is no display.
     */
    public static GraphicsConfiguration defaultScreen() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    /**
     * Places a window in the middle of a screen, shrinking it to fit.
     *
     * @return completes on the event thread after the pending events, for instance once the
     *         window has been made visible
     */
    public static CompletableFuture<Void> centerOnScreen(Window w, GraphicsConfiguration screen) {
        Rectangle r = getUsableBounds(screen);
        int width = Math.min(w.getWidth(), r.width);
        int height = Math.min(w.getHeight(), r.height);
        w.setBounds(r.x + (r.width - width) / 2, r.y + (r.height - height) / 2, width, height);
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> done.complete(null));
        return done;
    }

    public static void setMaximized(Frame frame, boolean maximized) {
        int state = frame.getExtendedState();
        frame.setExtendedState(maximized ? state | Frame.MAXIMIZED_BOTH : state & ~Frame.MAXIMIZED_BOTH);
    }

    public static boolean isMaximized(Frame frame) {
        return (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
    }

    /**
     * Asks the user for a file.
     *
     * @param dialogType {@link JFileChooser#OPEN_DIALOG} or {@link JFileChooser#SAVE_DIALOG}
     * @param directory the folder to start in, or null for the default
     * @param suffixes the accepted file endings, such as ".bmt"
     * @return the chosen file, or null when the user cancelled
     */
    public static File selectFile(Component parent, int dialogType, File directory, String title,
            String approveText, String filterDescription, String[] suffixes) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogType(dialogType);
        chooser.setDialogTitle(title);
        if (suffixes != null && suffixes.length > 0) {
            String[] extensions = Arrays.stream(suffixes).map(s -> s.startsWith(".") ? s.substring(1) : s)
                    .toArray(String[]::new);
            chooser.setFileFilter(new FileNameExtensionFilter(filterDescription, extensions));
        }
        if (chooser.showDialog(parent, approveText) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * The part of a screen windows may use (without task bars), or a standard size without a display.
     */
    static Rectangle getUsableBounds(GraphicsConfiguration screen) {
        if (screen == null) {
            return new Rectangle(0, 0, 1280, 800);
        }
        Rectangle r = screen.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screen);
        return new Rectangle(r.x + insets.left, r.y + insets.top,
                r.width - insets.left - insets.right, r.height - insets.top - insets.bottom);
    }
}
