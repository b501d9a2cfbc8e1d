package se.pelrabex.extensions.renderer;

/**
 * Renders single drawables onto a target of type T; handed to the modeling
 * view by the renderer service.
 *
 * @param <T> the kind of target rendered onto
 */
public interface DrawableRenderer<T> {
}
