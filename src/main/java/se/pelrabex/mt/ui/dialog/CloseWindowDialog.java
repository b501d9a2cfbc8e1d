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
     * @return 0 to save and close, 1 to close without saving, 2 to keep the window open (also when
     *         the question is dismissed)
     */
    public static int showDialog(Component parent) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        Object[] options = {
            langBundle.getString("Save"),
            langBundle.getString("CloseWindowDialog.dontSave"),
            langBundle.getString("Cancel")
        };
        int answer = JOptionPane.showOptionDialog(parent, langBundle.getString("CloseWindowDialog.message"),
                langBundle.getString("CloseWindowDialog.title"), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        return answer == JOptionPane.CLOSED_OPTION ? JOptionPane.CANCEL_OPTION : answer;
    }
}
