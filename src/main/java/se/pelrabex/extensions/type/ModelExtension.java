package se.pelrabex.extensions.type;

import java.util.List;
import java.util.UUID;

/**
 * A model extension (model family) registered as a service: it contributes
 * the model, symbol and edge types of one family, such as the core family.
 */
public interface ModelExtension {

    /** Returns the family identifier, for instance "CORE". */
    String getID();

    /** Returns the unique identifier of the extension. */
    UUID getUUID();

    /** Returns the model types of the extension. */
    List<ModelType> getModelTypes();

    /** Returns the symbol types of the extension. */
    List<SymbolType> getSymbolTypes();

    /** Returns the edge types of the extension. */
    List<EdgeType> getEdgeTypes();
}
