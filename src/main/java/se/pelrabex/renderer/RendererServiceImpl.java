/*
 * Hands out the single Graphics2D flavor and builds a fresh renderer on each create call. Each
 * create call checks the flavor by identity, so only the shared GraphicsFlavor instance is
 * accepted.
 */
package se.pelrabex.renderer;

import java.awt.Graphics2D;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;

/**
 * The renderer service: model and drawable renderers painting onto a Graphics2D.
 */
public class RendererServiceImpl implements RendererService {

    @Override
    public RendererFlavor<?> getDefaultFlavor() {
        return GraphicsFlavor.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RendererFlavor<T> getFlavor(String type, Class<T> requiredClass) {
        // Matches only the graphics type name together with a required class that Graphics2D can
        // be assigned to, such as Graphics2D itself or Object; any other pair gives null rather
        // than an exception.
        if (GraphicsFlavor.TYPE.equals(type) && requiredClass.isAssignableFrom(Graphics2D.class)) {
            return (RendererFlavor<T>) GraphicsFlavor.INSTANCE;
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> ModelRenderer<T> createModelRenderer(RendererFlavor<T> flavor) {
        // Identity works here because GraphicsFlavor has a private constructor and a single
        // instance.
        if (flavor != GraphicsFlavor.INSTANCE) {
            throw new IllegalArgumentException("Unsupported flavor " + flavor);
        }
        return (ModelRenderer<T>) new GraphicsModelRenderer();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DrawableRenderer<T> createDrawableRenderer(RendererFlavor<T> flavor) {
        if (flavor != GraphicsFlavor.INSTANCE) {
            throw new IllegalArgumentException("Unsupported flavor " + flavor);
        }
        return (DrawableRenderer<T>) new GraphicsDrawableRenderer();
    }
}
