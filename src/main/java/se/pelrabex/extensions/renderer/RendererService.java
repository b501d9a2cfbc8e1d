package se.pelrabex.extensions.renderer;

/**
 * Creates model and drawable renderers for the flavors it offers.
 */
public interface RendererService {

    /** Returns the flavor used to render on screen. */
    RendererFlavor<?> getDefaultFlavor();

    /**
     * Returns the flavor of the given type rendering onto the required class,
     * for instance ("application/x-java-graphics", Graphics2D.class), or null
     * when none is offered.
     */
    <T> RendererFlavor<T> getFlavor(String type, Class<T> requiredClass);

    /** Creates a model renderer of the flavor. */
    <T> ModelRenderer<T> createModelRenderer(RendererFlavor<T> flavor);

    /** Creates a drawable renderer of the flavor. */
    <T> DrawableRenderer<T> createDrawableRenderer(RendererFlavor<T> flavor);
}
