/*
 * Shows a Remove/Cancel question, optionally with a checkbox for also removing unused objects, and
 * maps the answer to 0, 1 or 2. When called off the event thread, it runs itself again on the
 * event thread through invokeAndWait and waits for that result.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import galvovan.language.Babel;

/**
 * Asks whether to remove something. May be called from any thread.
 */
public final class RemoveDialog {

    private RemoveDialog() {
    }

    /**
     * @param offerRemoveUnusedObjects also offer to remove the objects nothing else uses
     * @return 0 when cancelled, 1 to remove, 2 to remove together with the unused objects
     */
    public static int showDialog(Component parent, String title, String message, boolean offerRemoveUnusedObjects) {
        // The nested call runs on the event thread and so takes the path below; the AtomicInteger
        // carries its answer out of the lambda.
        if (!SwingUtilities.isEventDispatchThread()) {
            AtomicInteger result = new AtomicInteger();
            try {
                SwingUtilities.invokeAndWait(() -> result.set(showDialog(parent, title, message, offerRemoveUnusedObjects)));
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and answers as if cancelled.
                Thread.currentThread().interrupt();
                return 0;
            } catch (InvocationTargetException ex) {
                // An exception thrown while showing the dialog is rethrown unchecked with its own
                // cause.
                throw new IllegalStateException(ex.getCause());
            }
            return result.get();
        }
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JCheckBox removeUnused = new JCheckBox(langBundle.getString("RemoveDialog.removeUnusedObjects"));
        // The checkbox is always built but only placed in the message when offered.
        Object content = offerRemoveUnusedObjects ? new Object[]{message, removeUnused} : message;
        Object[] options = {langBundle.getString("Remove"), langBundle.getString("Cancel")};
        // Cancel (index 1) is the initial choice.
        int choice = JOptionPane.showOptionDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        // Cancel (1) and closing the window (CLOSED_OPTION, -1) both count as cancelled.
        if (choice != 0) {
            return 0;
        }
        // The checkbox counts only when it was offered.
        return offerRemoveUnusedObjects && removeUnused.isSelected() ? 2 : 1;
    }
}
