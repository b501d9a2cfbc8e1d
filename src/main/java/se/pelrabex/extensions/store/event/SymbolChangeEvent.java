package se.pelrabex.extensions.store.event;

import java.util.EventObject;

/**
 * Tells an {@link MTSymbolStoreListener} that the data of a symbol has changed. The source is the
 * object that made the change.
 */
public class SymbolChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public SymbolChangeEvent(Object source) {
        super(source);
    }
}
