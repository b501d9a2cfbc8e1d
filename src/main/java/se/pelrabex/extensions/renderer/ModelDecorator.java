package se.pelrabex.extensions.renderer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;

/**
 * Draws an extra decoration on vertices and edges of a model, such as the
 * prefix of a symbol. The user may switch decorators on and off.
 */
public interface ModelDecorator {

    /** Returns the identifier of the decorator, used to enable or disable it. */
    UUID getUUID();

    /** Returns the display name of the decorator. */
    String getName();

    /** Returns the icon of the decorator. */
    Icon getIcon();

    /** Returns the decoration of the edge, or null for none. */
    Drawable getDrawable(MTCompleteEdge edge);

    /** Returns the decoration of the vertex, or null for none. */
    Drawable getDrawable(MTCompleteVertex vertex);

    /** Tells whether the user may hide this decorator. */
    boolean isHideable();

    /** Tells whether the decorator is active in models of the given type; by default it is. */
    default boolean isEnabled(ModelType modelType) {
        return true;
    }

    /** Returns the bounds where a click on the vertex decoration is handled, or null when it takes no clicks. */
    default Rectangle getClickBounds(MTCompleteVertex vertex) {
        return null;
    }

    /** Handles a click at the point on the decoration of the vertex; does nothing by default. */
    default void onClick(MTCompleteVertex vertex, JComponent view, Point point) {
    }
}
