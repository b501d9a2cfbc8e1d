package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Component;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

/**
 * Warns that a symbol of the same type and name already exists, and asks whether to use that symbol or to
 * create a new one. The user can turn the warning off; then no duplicates are looked for.
 */
public final class DuplicateWarningDialog {

    /** The setting that turns the look-up of duplicates on or off. */
    static final String LOOK_FOR_DUPLICATES = "lookForDuplicates";
    /** The answer: use the existing symbol. */
    public static final int USE_EXISTING = 0;
    /** The answer: create a new symbol anyway. */
    public static final int CREATE_NEW = 1;

    private DuplicateWarningDialog() {
    }

    /** Tells whether new names are checked against the existing symbols. */
    public static boolean isLookForDuplicates() {
        return ApplicationProperties.getBoolean(LOOK_FOR_DUPLICATES, true);
    }

    /**
     * Asks the user what to do about the duplicate.
     *
     * @return {@link #USE_EXISTING}, {@link #CREATE_NEW}, or another value when the user cancels
     */
    public static int showDialog(Component parent) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JCheckBox dontAsk = new JCheckBox(langBundle.getString("DuplicateWarningDialog.dontAskAgain"));
        Object[] options = {
            langBundle.getString("DuplicateWarningDialog.useExisting"),
            langBundle.getString("DuplicateWarningDialog.createNew"),
            langBundle.getString("Cancel")};
        int answer = JOptionPane.showOptionDialog(parent,
                new Object[]{langBundle.getString("DuplicateWarningDialog.message"), dontAsk},
                langBundle.getString("DuplicateWarningDialog.title"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // give the keyboard back to the canvas (without a window manager nothing else does)
        Window window = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        Component last = window == null ? null : window.getMostRecentFocusOwner();
        if (last != null) {
            last.requestFocus();
        }
        if (dontAsk.isSelected() && (answer == USE_EXISTING || answer == CREATE_NEW)) {
            ApplicationProperties.setBoolean(LOOK_FOR_DUPLICATES, false);
        }
        return answer;
    }
}
