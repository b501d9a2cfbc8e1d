package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.type.ModelType;

/**
 * The light form of a stored model: its identity, title, type and workflow state. {@link #load()} gives
 * the complete model.
 */
public interface MTModelHeader extends MTDataObject, MTNamedObject {

    /** Returns the model's title in the given language. */
    String getTitle(MTLanguage language);

    /** Returns the model's type. */
    ModelType getType();

    /** Returns the ID of the model's type. */
    String getTypeID();

    /** Returns the model's prefix (such as a number shown before its title), or null. */
    String getPrefix();

    /** Returns the model's workflow state. */
    WorkflowState getWorkflowState();

    /** Returns the ID of the repository the model is in. */
    long getRepositoryID();

    /** Returns the ID of the workspace the model is in. */
    long getWorkspaceID();

    /** Loads the model with its properties. */
    MTModel expand();

    /** Loads the complete model, with its vertices, edges and layers. */
    MTCompleteModel load();

    /** Returns the headers of the symbols that take part in the model. */
    List<MTSymbolHeader> findSymbolHeaders();

    /** Takes the edit lock of the model for the current user. */
    void lock() throws MTRemoteChangeException;

    /** Gives back the edit lock of the model. */
    void releaseLock();

    /** Removes the model from the repository; returns true when it was removed. */
    boolean remove() throws MTRemoteChangeException;
}
