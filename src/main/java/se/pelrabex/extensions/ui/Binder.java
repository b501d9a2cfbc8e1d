package se.pelrabex.extensions.ui;

import java.util.List;
import java.util.Optional;

/**
 * The binder: the tabs of pages of the workspace window and the model
 * windows opened from it.
 */
public interface Binder {

    /** Adds a listener to pages being opened, closed and selected. */
    void addBinderListener(BinderListener listener);

    /** Removes a binder listener. */
    void removeBinderListener(BinderListener listener);

    /** Returns all open pages. */
    List<Page<?>> findAllPages();

    /** Returns the selected page, if any. */
    Optional<Page<?>> getSelectedPage();

    /** Returns the open page showing the content, if any. */
    Optional<Page<?>> findPageByContent(Object content);

    /** Returns the open page with the tag, if any. */
    Optional<Page<?>> findPageByTag(String tag);

    /** Opens the page as a tab, or selects it when it is open. */
    void openPage(Page<?> page);

    /** Opens the page in a window of its own. */
    void openPageInNewWindow(Page<?> page);

    /** Opens the page as a tab that cannot be detached, at the position relative to the other attached tabs. */
    void openAttachedPage(Page<?> page, int relativePosition);

    /** Closes the page, asking about unsaved changes if told to; the callback runs afterwards. */
    void closePage(Page<?> page, boolean checkForUnsavedChanges, Runnable callback);

    /** Closes the selected page, asking about unsaved changes if told to; the callback runs afterwards. */
    void closeCurrentPage(boolean checkForUnsavedChanges, Runnable callback);

    /** Closes all pages, asking about unsaved changes if told to; the callback runs afterwards. */
    void closeAllPages(boolean checkForUnsavedChanges, Runnable callback);

    /** Closes all pages but the selected one, asking about unsaved changes if told to; the callback runs afterwards. */
    void closeOtherPages(boolean checkForUnsavedChanges, Runnable callback);
}
