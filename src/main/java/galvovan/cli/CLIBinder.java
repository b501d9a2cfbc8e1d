/*
 * Stands in for the page binder when the program runs without a window. Every lookup reports no
 * pages. Opening a page, whether in place, in a new window or attached, only writes an INFO log
 * line. Every close request skips the unsaved-changes check and runs its callback on the calling
 * thread before returning.
 */
package galvovan.cli;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;

/**
 * The binder of a command line run: no page is ever open, so pages asked to
 * open are only logged and closing runs the callback at once.
 */
public class CLIBinder implements Binder {

    private static final Logger LOG = Logger.getLogger(CLIBinder.class.getName());

    /**
     * Listeners are dropped, because no page ever opens or closes here that they could be told
     * about.
     */
    @Override
    public void addBinderListener(BinderListener listener) {
    }

    @Override
    public void removeBinderListener(BinderListener listener) {
    }

    @Override
    public List<Page<?>> findAllPages() {
        return List.of();
    }

    @Override
    public Optional<Page<?>> getSelectedPage() {
        return Optional.empty();
    }

    @Override
    public Optional<Page<?>> findPageByContent(Object content) {
        return Optional.empty();
    }

    @Override
    public Optional<Page<?>> findPageByTag(String tag) {
        return Optional.empty();
    }

    @Override
    public void openPage(Page<?> page) {
        LOG.log(Level.INFO, "Pages are not shown on the command line: {0}", page);
    }

    @Override
    public void openPageInNewWindow(Page<?> page) {
        // A separate window or an attached position has no meaning without a display, so both
        // variants share the logging in openPage.
        openPage(page);
    }

    @Override
    public void openAttachedPage(Page<?> page, int relativePosition) {
        openPage(page);
    }

    @Override
    public void closePage(Page<?> page, boolean checkForUnsavedChanges, Runnable callback) {
        runCallback(callback);
    }

    @Override
    public void closeCurrentPage(boolean checkForUnsavedChanges, Runnable callback) {
        runCallback(callback);
    }

    @Override
    public void closeAllPages(boolean checkForUnsavedChanges, Runnable callback) {
        runCallback(callback);
    }

    @Override
    public void closeOtherPages(boolean checkForUnsavedChanges, Runnable callback) {
        runCallback(callback);
    }

    /**
     * Runs the callback synchronously. A null callback is allowed and skipped, so callers may pass
     * none.
     */
    private static void runCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
