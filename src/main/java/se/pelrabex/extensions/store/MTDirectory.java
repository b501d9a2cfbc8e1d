package se.pelrabex.extensions.store;

/**
 * A directory on the repository server in which repositories and other directories are sorted.
 */
public interface MTDirectory {

    /** Returns the directory's ID. */
    long getID();

    /** Returns the directory's name. */
    String getName();

    /** Renames the directory; takes effect on {@link #save()}. */
    void setName(String name);

    /** Returns the ID of the directory this one is in, or null when it is at the top. */
    Long getAncestorDirectoryId();

    /** Moves the directory into the given one (null for the top); takes effect on {@link #save()}. */
    void setAncestorDirectory(MTDirectory ancestor);

    /** Writes the changes of the directory to the server. */
    void save();

    /** Removes the directory. */
    void remove();
}
