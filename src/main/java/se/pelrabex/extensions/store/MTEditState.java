package se.pelrabex.extensions.store;

/**
 * Whether the current user may edit a model or a symbol now, and why not.
 */
public interface MTEditState {

    /** Returns true when the current user has write permission on the object. */
    boolean hasWritePermission();

    /** Returns true when the object's current revision is locked. */
    boolean isRevisionLocked();

    /** Returns true when the current user can edit the object now. */
    boolean isEditable();
}
