package se.pelrabex.extensions.ui;

import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A page shown as a tab of the binder, such as a model or the start page.
 *
 * @param <T> the kind of content the page shows
 */
public interface Page<T> {

    /** Returns the content shown by the page, such as the model header. */
    T getContent();

    /** Returns the component of the page. */
    JComponent getComponent();

    /** Returns the title of the tab. */
    String getTitle();

    /** Returns the icon of the tab at the given size. */
    Icon getIcon(int dimension);

    /** Tells whether the user may close the page. */
    boolean canClose();

    /** Tells whether the page has no unsaved changes. */
    boolean isSaved();

    /** Returns the code that saves the page and tells whether it succeeded, or null when there is nothing to save. */
    Callable<Boolean> getSaveCallable();

    /** Releases the resources of the page once it is closed. */
    void dispose();

    /** Adds a listener told when the title, icon or saved state changes. */
    void addChangeListener(ChangeListener listener);

    /** Removes a change listener. */
    void removeChangeListener(ChangeListener listener);

    /** Sets the content language the page is shown in. */
    void setLanguage(MTLanguage language);

    /** Returns the tag the page can be found by; none by default. */
    default Optional<String> getTag() {
        return Optional.empty();
    }

    /** Tells whether the user is asked before the page is closed with unsaved changes; by default yes. */
    default boolean isAskBeforeClosingUnsaved() {
        return true;
    }
}
