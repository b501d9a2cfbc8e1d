package se.pelrabex.extensions.type;

/**
 * Common part of every modeling type (model, symbol, symbol variant and edge
 * type) contributed by a model extension.
 */
public interface Type {

    /** Returns the identifier of the type, unique within its kind. */
    String getID();

    /** Returns the display name of the type. */
    String getName();
}
