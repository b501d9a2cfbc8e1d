package se.pelrabex.extensions.drawable;

/**
 * A drawing setting published as a service; the setting itself is carried
 * by the service properties it is registered with.
 */
public interface DrawableSetting {
}
