package se.pelrabex.extensions.renderer;

/**
 * A flavor of rendering offered by the renderer service, rendering onto
 * targets of type T.
 *
 * @param <T> the kind of target rendered onto
 */
public interface RendererFlavor<T> {
}
