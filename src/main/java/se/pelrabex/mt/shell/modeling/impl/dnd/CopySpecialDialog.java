package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.KeyboardFocusManager;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import galvovan.language.Babel;

/**
 * Asks in which format the selection is copied (copy special).
 */
public final class CopySpecialDialog {

    private CopySpecialDialog() {
    }

    /**
     * Shows the choice of formats over the active window.
     *
     * @return the chosen format, or null when the user cancels
     */
    public static ClipboardImageFormat showDialog() {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        Object choice = JOptionPane.showInputDialog(
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                langBundle.getString("CopySpecialDialog.message"),
                langBundle.getString("CopySpecialDialog.title"),
                JOptionPane.QUESTION_MESSAGE, null,
                ClipboardImageFormat.values(), ClipboardImageFormat.BITMAP);
        return (ClipboardImageFormat) choice;
    }
}
