package se.pelrabex.store;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * A layer of a model: a layer type the model uses. A model's vertices with no layer are in its background.
 */
final class LayerImpl implements MTCompleteLayer {

    /** The background: the layer of the vertices that have no layer type. */
    static final LayerImpl BACKGROUND = new LayerImpl(null);

    private final LayerTypeImpl type;

    LayerImpl(LayerTypeImpl type) {
        this.type = type;
    }

    @Override
    public MTLayerType getLayerType() {
        return type;
    }

    @Override
    public boolean isBackgroundLayer() {
        return type == null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LayerImpl other
                && (type == null ? other.type == null : other.type != null && other.type.getID() == type.getID());
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : Long.hashCode(type.getID());
    }
}
