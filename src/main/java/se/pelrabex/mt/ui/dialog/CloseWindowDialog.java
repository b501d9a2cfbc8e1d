package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import galvovan.language.Babel;

/**
 * Asks what to do with unsaved changes when a window closes.
 */
public final class CloseWindowDialog {

    private CloseWindowDialog() {
    }

    /**
     * @return 0 to save and close, 1 to close without saving, 2 (or -1 when dismissed) to keep the
     *         window open
     */
    public static int showDialog(Component parent) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        Object[] options = {
            langBundle.getString("Save"),
            langBundle.getString("CloseWindowDialog.dontSave"),
            langBundle.getString("Cancel")
        };
        return JOptionPane.showOptionDialog(parent, langBundle.getString("CloseWindowDialog.message"),
                langBundle.getString("CloseWindowDialog.title"), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }
}
