package se.pelrabex.extensions.store;

/**
 * A layer of a loaded model.
 */
public interface MTCompleteLayer {

    /** Returns the type of the layer. */
    MTLayerType getLayerType();

    /** Returns true when this is the model's background layer, which is always shown. */
    boolean isBackgroundLayer();
}
