package se.pelrabex.mt.osgi;

import galvovan.ApplicationProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * Snapping of moved symbols to the other symbols of the model, owned by the
 * shell: whether it is on, remembered between sessions, and the snap state of
 * each open model.
 */
public class SnapManager {

    private static final String ENABLED_PROPERTY = "snapEnabled";

    private final Map<MTCompleteModel, Object> snaps = new HashMap<>();

    /** Tells whether symbols snap to each other. */
    public boolean isEnabled() {
        return ApplicationProperties.getBoolean(ENABLED_PROPERTY, true);
    }

    /** Turns snapping on or off. */
    public void setEnabled(boolean enabled) {
        ApplicationProperties.setBoolean(ENABLED_PROPERTY, enabled);
    }

    /**
     * Returns the snap state of the model, made by the supplier the first time.
     *
     * @param <T> the kind of snap state
     */
    @SuppressWarnings("unchecked")
    public <T> T getSnap(MTCompleteModel model, Supplier<T> create) {
        return (T) snaps.computeIfAbsent(model, m -> create.get());
    }

    /** Forgets the snap state of the model, when its page closes. */
    public void removeSnap(MTCompleteModel model) {
        snaps.remove(model);
    }
}
