package se.pelrabex.extensions.store;

/**
 * Handles the errors of changes sent to the store: changes refused because someone else changed or locked
 * the object, and other failures.
 */
public interface MTRemoteChangeHandler {

    /** Tells the user that a change was refused because another user changed or locked the object. */
    void remoteChangeException(MTRemoteChangeException ex);

    /** Tells the user that a change failed for another reason. */
    void unknownError(Exception ex);
}
