package se.pelrabex.extensions.ui;

import java.util.EventListener;

/**
 * Listens to pages being opened, closed and selected in the binder.
 */
public interface BinderListener extends EventListener {

    /** Called when a page was opened. */
    void pageOpened(BinderEvent evt);

    /** Called when a page was closed. */
    void pageClosed(BinderEvent evt);

    /** Called when a page was selected. */
    void pageSelected(BinderEvent evt);
}
