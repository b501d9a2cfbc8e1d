package se.pelrabex.extensions.store;

/**
 * One revision of a model or a symbol.
 */
public interface MTRevision {

    /** Returns the revision number, counted from 1. */
    int getRevision();

    /** Returns true when this is the object's first revision. */
    boolean isFirst();
}
