package se.pelrabex.mt.shell.modeling;

import java.util.EventListener;

/**
 * Listens to the changes of a modeling model.
 */
public interface ModelingModelListener extends EventListener {

    /** Called when the content, layers or title of the model changed; see the ids of {@link ModelingModelEvent}. */
    void modelChanged(ModelingModelEvent evt);

    /** Called when the model was (re)loaded from the store. */
    void modelLoaded(ModelingModelEvent evt);

    /** Called when the symbol types available in the model changed. */
    void symbolTypesChanged(ModelingModelEvent evt);

    /** Called when the edge types available in the model changed. */
    void edgeTypesChanged(ModelingModelEvent evt);

    /** Called when the content language changed. */
    void languageChanged(ModelingModelEvent evt);
}
