package se.pelrabex.extensions.store;

/**
 * A stored object with an ID, a UUID and a title.
 */
public interface MTNamedObject {

    /** Returns the object's ID in its repository. */
    long getID();

    /** Returns the object's UUID. */
    String getUUID();

    /** Returns the object's title in the current language. */
    String getTitle();
}
