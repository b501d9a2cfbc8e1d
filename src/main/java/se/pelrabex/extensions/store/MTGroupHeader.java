package se.pelrabex.extensions.store;

/**
 * The light form of a group of users.
 */
public interface MTGroupHeader {

    /** Returns the group's UUID. */
    String getUUID();

    /** Returns the group's title. */
    String getTitle();
}
