package se.pelrabex.extensions.store;

import java.util.Collection;

/**
 * A prepared change of revisions (a new revision, a lock or a change of the current one) that is carried
 * out by {@link #performOperation(String)}.
 */
public interface MTRevisionOperation {

    /** Returns true when the operation has the locks it needs and can be performed. */
    boolean hasLocks();

    /** Returns the models the operation also changes, such as models that hold the symbol it concerns. */
    Collection<MTModelHeader> getModels();

    /** Performs the operation and writes the given message to the revision log. */
    void performOperation(String message);
}
