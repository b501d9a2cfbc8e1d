package galvovan.util;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports unexpected exceptions: logs them and, in the GUI, tells the user in
 * an error dialog.
 */
public final class ExceptionHandler {

    private static final Logger LOG = Logger.getLogger(ExceptionHandler.class.getName());

    private ExceptionHandler() {
    }

    /**
     * Logs the exception and shows it to the user in an error dialog (on the
     * event dispatch thread; not when headless).
     *
     * @param throwable the exception
     */
    public static void show(Throwable throwable) {
        Throwable cause = unwrap(throwable);
        LOG.log(Level.SEVERE, "Unexpected error", cause);
        if (GraphicsEnvironment.isHeadless() || Boolean.getBoolean("se.pelrabex.commandline")) {
            return;
        }
        Runnable dialog = () -> {
            Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            JOptionPane.showMessageDialog(owner, message(cause), text("Error", "Error"),
                    JOptionPane.ERROR_MESSAGE);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.run();
        } else {
            SwingUtilities.invokeLater(dialog);
        }
    }

    /**
     * Handles an exception nobody caught: errors that leave the program in an
     * unknown state (out of memory, stack overflow) are only logged, other
     * exceptions are shown as by {@link #show(Throwable)}.
     *
     * @param throwable the exception
     */
    public static void handleThrowable(Throwable throwable) {
        if (throwable instanceof VirtualMachineError) {
            LOG.log(Level.SEVERE, "Fatal error", throwable);
            return;
        }
        show(throwable);
    }

    private static String message(Throwable cause) {
        String detail = cause.getLocalizedMessage();
        String name = cause.getClass().getSimpleName();
        String text = detail == null || detail.isBlank() ? name : name + ": " + detail;
        return text("ExceptionHandler.unexpectedError", "An unexpected error occurred.") + "\n" + text;
    }

    /**
     * A text from the language bundle. The handler must work even when the
     * texts cannot be loaded, so it falls back to English.
     */
    private static String text(String key, String fallback) {
        try {
            return ResourceBundle.getBundle("LangBundle").getString(key);
        } catch (MissingResourceException ex) {
            return fallback;
        }
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable t = throwable;
        while ((t instanceof CompletionException || t instanceof ExecutionException
                || t instanceof InvocationTargetException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
