package se.pelrabex.extensions.ui;

import java.util.EventObject;

/**
 * Tells that a page of the binder was opened (id 0), closed (id 1) or
 * selected (id 2).
 */
public class BinderEvent extends EventObject {

    private final int id;
    private final transient Page<?> page;

    public BinderEvent(Object source, int id, Page<?> page) {
        super(source);
        this.id = id;
        this.page = page;
    }

    /** Returns what happened: 0 opened, 1 closed, 2 selected. */
    public int getID() {
        return id;
    }

    /** Returns the page concerned. */
    public Page<?> getPage() {
        return page;
    }
}
