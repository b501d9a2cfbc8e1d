package se.pelrabex.extensions.store;

/**
 * A reference to a model on the repository server, as the dashboard lists it: the model's identity, title,
 * workflow state and where it is.
 */
public interface ModelReference {

    /** Returns the model's ID. */
    long getID();

    /** Returns the model's UUID. */
    String getUUID();

    /** Returns the model's title. */
    String getTitle();

    /** Returns the model's workflow state. */
    WorkflowState getWorkflowState();

    /** Returns the ID of the repository the model is in. */
    long getRepositoryID();

    /** Returns the title of the repository the model is in. */
    String getRepositoryTitle();

    /** Returns the ID of the workspace the model is in. */
    long getWorkspaceID();
}
