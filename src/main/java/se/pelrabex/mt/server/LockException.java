package se.pelrabex.mt.server;

import java.util.Map;

/**
 * Thrown by the repository server when an object cannot be changed because another user holds its lock.
 * It names the other user and the object (a model or a symbol), with the
 * object's name in each content language.
 */
public class LockException extends Exception {

    private final long userID;
    private final String userFullName;
    private final Map<Long, String> objectNames;
    private final long id;
    private final boolean model;

    /**
     * @param userID       the other user's id
     * @param userFullName the other user's full name
     * @param objectNames  the object's name per language id
     * @param id           the object's id
     * @param model        true if the object is a model, false for a symbol
     */
    public LockException(long userID, String userFullName, Map<Long, String> objectNames, long id, boolean model) {
        super("Locked by " + userFullName + ": " + (model ? "model " : "symbol ") + id);
        this.userID = userID;
        this.userFullName = userFullName;
        this.objectNames = Map.copyOf(objectNames);
        this.id = id;
        this.model = model;
    }

    public long getUserID() {
        return userID;
    }

    public String getUserFullName() {
        return userFullName;
    }

    /**
     * @param languageID the language id
     * @return the object's name in that language, or in any language when it has none there
     */
    public String getObjectName(long languageID) {
        String name = objectNames.get(languageID);
        if (name == null && !objectNames.isEmpty()) {
            name = objectNames.values().iterator().next();
        }
        return name;
    }

    public long getId() {
        return id;
    }

    public boolean isModel() {
        return model;
    }
}
