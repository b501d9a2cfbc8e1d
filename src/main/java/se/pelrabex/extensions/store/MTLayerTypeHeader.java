package se.pelrabex.extensions.store;

/**
 * The light form of a layer type of a repository.
 */
public interface MTLayerTypeHeader extends MTNamedObject {
}
