package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

/**
 * A stored model with its properties, which can be changed and saved.
 */
public interface MTModel extends MTModelHeader, MTHistoryEnabled {

    /** Sets the model's title in the given language. */
    void setTitle(MTLanguage language, String title);

    /** Sets the model's type. */
    void setType(ModelType type);

    /** Sets the model's prefix. */
    void setPrefix(String prefix);

    /** Sets the reference ID, the UUID of the symbol the model was made from as a breakdown. */
    void setReferenceID(String referenceID);

    /** Sets the model's workflow state; takes effect on {@link #save()}. */
    void setWorkflowState(WorkflowState state);

    /** Sets who may read and write the model; takes effect on {@link #save()}. */
    void setPermissions(MTPermissions permissions);

    /** Prepares a change of the model's current revision (a log message, a new state); the returned operation performs it. */
    MTRevisionOperation changeRevision();

    /** Writes the changed properties of the model to the repository. */
    void save() throws MTRemoteChangeException;
}
