package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProperties;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Which decorators the user switched off, kept in the application properties ("deactivatedDecorators") so
 * that every canvas and the next session agree.
 */
public class ViewDecoratorFilter {

    private static final String KEY = "deactivatedDecorators";

    private final EventListenerList listeners = new EventListenerList();
    private final PropertyChangeListener propertyListener = evt -> fireChanged();

    /** Creates the filter and follows changes made by other canvases. */
    public ViewDecoratorFilter() {
        ApplicationProperties.addPropertyChangeListener(KEY, propertyListener);
    }

    /** Returns true unless the decorator was switched off. */
    public boolean isEnabled(ViewDecorator decorator) {
        return isEnabled(decorator.getUUID());
    }

    /** Returns true unless the decorator with the UUID was switched off. */
    public boolean isEnabled(UUID uuid) {
        return !getDisabled().contains(uuid);
    }

    /** Switches the decorator on or off. */
    public void setEnabled(ViewDecorator decorator, boolean enabled) {
        setEnabled(decorator.getUUID(), enabled);
    }

    /** Switches the decorator with the UUID on or off. */
    public void setEnabled(UUID uuid, boolean enabled) {
        Set<UUID> disabled = getDisabled();
        boolean changed = enabled ? disabled.remove(uuid) : disabled.add(uuid);
        if (changed) {
            ApplicationProperties.setProperty(KEY,
                    disabled.stream().map(UUID::toString).collect(Collectors.joining(",")));
            fireChanged();
        }
    }

    /** Returns the UUIDs of the decorators switched off. */
    public Set<UUID> getDisabled() {
        String value = ApplicationProperties.getProperty(KEY, "");
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(UUID::fromString)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Adds a listener told when a decorator is switched on or off. */
    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    /** Stops following the application properties. */
    public void dispose() {
        ApplicationProperties.removePropertyChangeListener(KEY, propertyListener);
    }

    private void fireChanged() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }
}
