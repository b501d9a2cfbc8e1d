package se.pelrabex.store;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * A layer of a model: a layer type of the model's type. A model's vertices with no layer type are in its background
 * layer, whose type is the background layer type of the model type.
 */
final class LayerImpl implements MTCompleteLayer {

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
        return type.isBackground();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LayerImpl other && other.type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
