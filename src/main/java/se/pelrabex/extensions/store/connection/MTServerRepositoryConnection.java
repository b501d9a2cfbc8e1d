package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.store.MTDirectory;

/**
 * A connection to a repository on a server, with the administration of that repository.
 */
public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    /** Returns the connection to the server the repository is on. */
    MTServerConnection getServerConnection();

    /** Tells whether an administrator has locked the repository. */
    boolean isLocked();

    /** Returns the user id of the owner of the repository. */
    String getOwner();

    /** Renames the repository. */
    void renameTo(String newName);

    /** Moves the repository to the given directory (null: the root). */
    void move(MTDirectory directory);

    /** Turns the repository into a template, or a template back into a repository. */
    void setTemplate(boolean template);

    /** Sets the status of the repository, as reported by the server. */
    void setStatus(String status);

    /** Sets the cloning progress (0 to 1) of the repository, as reported by the server. */
    void setProgress(Double progress);
}
