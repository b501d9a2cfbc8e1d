package se.pelrabex.extensions.store.event;

import java.util.EventObject;

/**
 * Tells an {@link MTModelStoreListener} that the data of a model has changed. The source is the
 * object that made the change.
 */
public class ModelChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ModelChangeEvent(Object source) {
        super(source);
    }
}
