package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Listens on changes to the attribute types (fields) of a repository.
 */
public interface MTAttributeTypeListener extends EventListener {

    /** Called when an attribute type has been added to the repository. */
    void attributeTypeAdded(MTAttributeType attributeType, MTRepository repository);

    /** Called when an attribute type has been removed from the repository. */
    void attributeTypeRemoved(MTAttributeType attributeType, MTRepository repository);

    /** Called when an attribute type of the repository has been changed. */
    void attributeTypeChanged(MTAttributeType attributeType, MTRepository repository);
}
