package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

/**
 * Warns before a symbol that takes part in other models is renamed, since the new name shows there too.
 * The user can turn the warning off.
 */
public final class ExistInOtherModelsWarningDialog {

    /** The setting that turns the warning on or off. */
    static final String LOOK_FOR_OCCURRENCES = "lookForOccurrencesInOtherModels";

    private ExistInOtherModelsWarningDialog() {
    }

    /** Tells whether a rename checks for the symbol in other models. */
    public static boolean isLookForOccurrencesInOtherModels() {
        return ApplicationProperties.getBoolean(LOOK_FOR_OCCURRENCES, true);
    }

    /**
     * Asks whether to rename a symbol that takes part in the given number of other models.
     *
     * @return true to rename
     */
    public static boolean showDialog(Component parent, int otherModels) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JCheckBox dontAsk = new JCheckBox(langBundle.getString("DuplicateWarningDialog.dontAskAgain"));
        int answer = JOptionPane.showConfirmDialog(parent,
                new Object[]{MessageFormat.format(langBundle.getString("ExistInOtherModelsWarningDialog.message"),
                        otherModels), dontAsk},
                langBundle.getString("ExistInOtherModelsWarningDialog.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (dontAsk.isSelected() && answer == JOptionPane.OK_OPTION) {
            ApplicationProperties.setBoolean(LOOK_FOR_OCCURRENCES, false);
        }
        return answer == JOptionPane.OK_OPTION;
    }
}
