package se.pelrabex.extensions.store;

/**
 * A group of users on the repository server.
 */
public interface MTGroup extends MTGroupHeader {

    /** Writes the changes of the group to the repository server. */
    void save();

    /** Removes the group. */
    void remove();
}
