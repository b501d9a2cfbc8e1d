package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Window;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Tells that a symbol or relation already has breakdown models, and lets the user open one of them or
 * create a new breakdown anyway.
 */
public final class ExistingBreakdownsDialog {

    private ExistingBreakdownsDialog() {
    }

    /**
     * @param owner the window the dialog belongs to
     * @param existing the breakdown models there are
     * @param forEdge true for a relation's breakdowns, false for a symbol's
     * @param open opens a model
     * @param create creates the new breakdown
     */
    public static void showBreakdowns(Window owner, Set<MTModelHeader> existing, boolean forEdge,
            Consumer<MTModelHeader> open, Runnable create) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        MTModelHeader[] models = existing.stream()
                .sorted(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER))
                .toArray(MTModelHeader[]::new);
        JList<String> list = new JList<>(java.util.Arrays.stream(models).map(MTModelHeader::getTitle)
                .toArray(String[]::new));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(0);
        list.setVisibleRowCount(Math.min(8, models.length));
        Object[] options = {
            langBundle.getString("ExistingBreakdownsDialog.open"),
            langBundle.getString("ExistingBreakdownsDialog.create"),
            langBundle.getString("Cancel")};
        int answer = JOptionPane.showOptionDialog(owner,
                new Object[]{langBundle.getString(forEdge ? "ExistingBreakdownsDialog.edgeMessage"
                        : "ExistingBreakdownsDialog.symbolMessage"), new JScrollPane(list)},
                langBundle.getString("ExistingBreakdownsDialog.title"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (answer == 0 && list.getSelectedIndex() >= 0) {
            open.accept(models[list.getSelectedIndex()]);
        } else if (answer == 1) {
            create.run();
        }
    }
}
