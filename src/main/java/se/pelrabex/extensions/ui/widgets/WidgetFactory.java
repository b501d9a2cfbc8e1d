package se.pelrabex.extensions.ui.widgets;

import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JDialog;

/**
 * Creates the shared dialogs of the modeling tool.
 */
public interface WidgetFactory {

    /**
     * Creates a dialog to choose repository objects of a type, such as model
     * headers.
     *
     * @param type the class of the objects to choose
     * @param multipleSelection whether several objects may be chosen
     * @param filter which objects are offered, or null for all
     * @param callback receives the outcome
     * @param owner the owner of the dialog
     * @param modal whether the dialog is modal
     * @param searchable whether the dialog offers a search field
     */
    <T> JDialog createChooserDialog(Class<T> type, boolean multipleSelection, Predicate<? super T> filter,
            ChooserDialogCallback<T> callback, Window owner, boolean modal, boolean searchable);
}
