package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A layer type of a repository: a named layer of the models of one model type, which holds the vertices of
 * given symbol types.
 */
public interface MTLayerType extends MTLayerTypeHeader {

    /** Returns the layer type's title in the given language. */
    String getTitle(MTLanguage language);

    /** Sets the layer type's title in the current language. */
    void setTitle(String title);

    /** Sets the layer type's title in the given language. */
    void setTitle(MTLanguage language, String title);

    /** Returns the URL of the layer type's icon. */
    URL getIconURL();

    /** Sets the URL of the layer type's icon. */
    void setIconURL(URL iconURL);

    /** Returns the model type whose models have this layer. */
    ModelType getModelType();

    /** Sets the model type whose models have this layer. */
    void setModelType(ModelType modelType);

    /** Returns the symbol types whose vertices go on this layer. */
    Set<SymbolType> getSymbolTypes();

    /** Sets the symbol types whose vertices go on this layer. */
    void setSymbolTypes(Set<SymbolType> symbolTypes);

    /** Returns the layer's place in the drawing order; negative for layers below the background layer. */
    int getZOrder();

    /** Sets the layer's place in the drawing order. */
    void setZOrder(int zOrder);

    /** Writes the changes of the layer type to the repository. */
    void save();

    /** Removes the layer type and its layers from the repository. */
    void remove();
}
