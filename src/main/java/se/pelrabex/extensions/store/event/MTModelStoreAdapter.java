/*
 * Gives every MTModelStoreListener callback an empty body, so a subclass overrides only the model
 * or revision events it handles.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * An {@link MTModelStoreListener} whose methods do nothing; subclasses override the ones they need.
 */
public abstract class MTModelStoreAdapter implements MTModelStoreListener {

    @Override
    public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    /**
     * Unlike the other callbacks, a removal passes the model's UUID and type, not a model object.
     */
    @Override
    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository) {
    }

    /**
     * Gets a header and an event whose source made the change, instead of a workspace and
     * repository.
     */
    @Override
    public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
    }

    @Override
    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }
}
