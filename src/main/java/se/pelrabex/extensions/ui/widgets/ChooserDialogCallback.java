package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/**
 * Receives the outcome of a chooser dialog.
 *
 * @param <T> the kind of values chosen
 */
public interface ChooserDialogCallback<T> {

    /** Called with the values the user chose. */
    void done(List<T> chosenValues);

    /** Called when the user cancelled. */
    void cancelled();
}
