package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A piece of repository content (a model or a symbol) with its owner, dates and revision lock.
 */
public interface MTDataObject {

    /** Returns the object's ID in its repository. */
    long getID();

    /** Returns when the object was created. */
    Date getCreated();

    /** Returns when the object was last changed. */
    Date getLastModified();

    /** Returns the full name of the user who owns the object. */
    String getOwnerName();

    /** Returns true when the object's current revision is locked (approved, or on its way), so it cannot be changed without a new revision. */
    boolean isRevisionLocked();
}
