package se.pelrabex.extensions.renderer;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Renders a whole model onto a target of type T, for instance a Graphics2D.
 *
 * @param <T> the kind of target rendered onto
 */
public interface ModelRenderer<T> {

    /** Sets the model to render. */
    void setModel(MTCompleteModel model);

    /** Sets the layers whose content is rendered. */
    void setLayers(Collection<MTCompleteLayer> layers);

    /** Sets the languages the texts are rendered in. */
    void setLanguages(Collection<MTLanguage> languages);

    /** Sets the colour scheme applied to the drawables. */
    void setColorScheme(MTColorScheme colorScheme);

    /** Sets the model decorators drawn on top of the model. */
    void setDecorators(List<ModelDecorator> decorators);

    /** Sets a rendering attribute, for instance "use.shadows" to a Boolean. */
    void setAttribute(String name, Object value);

    /** Renders the model onto the target. */
    void render(T target);
}
