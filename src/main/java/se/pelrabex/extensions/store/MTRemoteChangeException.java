package se.pelrabex.extensions.store;

/**
 * Thrown by the store when a change is refused because another user has changed the object since it was
 * read, or holds its lock.
 */
public class MTRemoteChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String userFullName;

    /**
     * @param type 0 when the object was changed by the other user, 1 when the other user holds its lock
     * @param userID the other user's ID
     * @param userFullName the other user's full name
     * @param objectName the name of the object
     * @param objectID the ID of the object
     * @param model true when the object is a model, false for a symbol
     */
    public MTRemoteChangeException(int type, long userID, String userFullName, String objectName, long objectID,
            boolean model) {
        super((type == 1 ? "Locked by " : "Changed by ") + userFullName + " (" + userID + "): "
                + (model ? "model " : "symbol ") + objectID + " '" + objectName + "'");
        this.userFullName = userFullName;
    }

    /** Returns the full name of the user who changed or locked the object. */
    public String getUserFullName() {
        return userFullName;
    }
}
