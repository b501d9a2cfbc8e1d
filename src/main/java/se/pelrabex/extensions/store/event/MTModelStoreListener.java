package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * Listens on models being added, changed and removed, and on their revisions.
 */
public interface MTModelStoreListener extends EventListener {

    /** Called when a model has been added to a workspace. */
    void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository);

    /** Called when the model with the given UUID and type has been removed from a workspace. */
    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);

    /** Called when the data of a model (title, type, state, ...) has changed. */
    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    /** Called when a new revision of a model has been created. */
    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    /** Called when a revision of a model has been locked. */
    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

    /** Called when the revision state of a model has changed. */
    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);
}
