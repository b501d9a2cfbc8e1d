package se.pelrabex.extender;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Access to the model, symbol and edge types of all registered model
 * extensions, and to the services of the framework.
 */
public interface ExtensionsHelper {

    /** Returns the bundle context the helper looks services up in. */
    BundleContext getContext();

    /** Returns all registered model types. */
    List<ModelType> getModelTypes();

    /** Returns the model types with the given identifiers, unknown types for missing ones. */
    List<ModelType> getModelTypes(Collection<String> typeIDs);

    /** Returns the model type with the given identifier, or an unknown type when none is registered. */
    ModelType getModelType(String typeID);

    /** Returns all registered symbol types, sorted by name. */
    List<SymbolType> getSymbolTypes();

    /** Returns the symbol types with the given identifiers, unknown types for missing ones. */
    List<SymbolType> getSymbolTypes(Collection<String> typeIDs);

    /** Returns the symbol type with the given identifier, or an unknown type when none is registered. */
    SymbolType getSymbolType(String typeID);

    /** Returns all registered edge types. */
    List<EdgeType> getEdgeTypes();

    /** Returns the edge types with the given identifiers, unknown types for missing ones. */
    List<EdgeType> getEdgeTypes(Collection<String> typeIDs);

    /** Returns the edge type with the given identifier, or an unknown type when none is registered. */
    EdgeType getEdgeType(String typeID);

    /** Returns the variant of the symbol type with the given identifier, or its default variant. */
    SymbolVariant getSymbolVariant(SymbolType symbolType, String variantID);

    /** Returns the currently registered services of the given class. */
    <T> List<T> getServices(Class<T> clazz);
}
