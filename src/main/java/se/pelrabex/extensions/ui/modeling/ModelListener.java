package se.pelrabex.extensions.ui.modeling;

import se.pelrabex.extensions.type.ModelType;

/**
 * A plug-in that listens to the changes of open models of the types it
 * supports.
 */
public interface ModelListener {

    /** Tells whether the listener wants the models of the type. */
    boolean supportsModel(ModelType modelType);
}
