package se.pelrabex.extensions.store;

/**
 * A subscriber of a model, told when the model changes.
 */
public interface MTSubscriber {
}
