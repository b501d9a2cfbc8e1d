/*
 * Keeps a live registry of the model, symbol and edge types that OSGi ModelExtension services
 * contribute. Types are stored in maps keyed by ID, and lists built from those maps are handed out
 * as read-only views, so callers see later changes without asking again. A service listener calls
 * registered or unregistered as extensions come and go, and the constructor also registers the
 * extensions already present. Lookups by ID return a placeholder type instead of null, and dispose
 * detaches the listener.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class ExtensionsHelperImpl implements ExtensionsHelper {

    private static final Logger LOG = Logger.getLogger(ExtensionsHelperImpl.class.getName());

    private final BundleContext ctx;
    private final Map<String, ModelType> modelTypeMap;
    private final Map<String, SymbolType> symbolTypeMap;
    private final Map<String, EdgeType> edgeTypeMap;
    private final List<ModelType> modelTypes;
    private final List<ModelType> exposedModelTypes;
    private final List<SymbolType> sortedSymbolTypes;
    private final List<SymbolType> exposedSortedSymbolTypes;
    private final List<EdgeType> edgeTypes;
    private final List<EdgeType> exposedEdgeTypes;

    private final ServiceListener serviceListener;

    public ExtensionsHelperImpl(BundleContext ctx) {
        this.ctx = ctx;
        // Each map is its own lock: the synchronized blocks below lock the same object that
        // synchronizedMap locks, so a single get waits while a whole extension is added or
        // removed. LinkedHashMap keeps first-insertion order, which the edge list follows.
        this.modelTypeMap = Collections.synchronizedMap(new LinkedHashMap<>());
        this.symbolTypeMap = Collections.synchronizedMap(new LinkedHashMap<>());
        this.edgeTypeMap = Collections.synchronizedMap(new LinkedHashMap<>());
        this.modelTypes = new CopyOnWriteArrayList<>();
        // The exposed lists are unmodifiable views over copy-on-write lists. Callers cannot change
        // them, they see every later rebuild, and they can iterate while the registry changes
        // without a ConcurrentModificationException.
        this.exposedModelTypes = Collections.unmodifiableList(modelTypes);
        this.sortedSymbolTypes = new CopyOnWriteArrayList<>();
        this.exposedSortedSymbolTypes = Collections.unmodifiableList(sortedSymbolTypes);

        this.edgeTypes = new CopyOnWriteArrayList<>();
        this.exposedEdgeTypes = Collections.unmodifiableList(edgeTypes);

        // Exceptions raised while adding or removing an extension are caught and logged, so they
        // do not leave the listener. Other event types, such as MODIFIED, are ignored.
        this.serviceListener = (ServiceEvent event) -> {
            try {
                if (event.getType() == ServiceEvent.REGISTERED) {
                    ModelExtension extension = (ModelExtension) ctx.getService(event.getServiceReference());
                    registered(extension);
                } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                    ModelExtension extension = (ModelExtension) ctx.getService(event.getServiceReference());
                    unregistered(extension);
                }
            } catch (Exception ex1) {
                LOG.log(Level.WARNING, "Failed to add/remove model extension", ex1);
            }
        };
        try {
            // The filter limits events to services registered under the ModelExtension class name.
            // The listener is added before the initial scan, so an extension registered between
            // the two steps is still seen.
            ctx.addServiceListener(serviceListener, "(objectClass=" + ModelExtension.class.getName() + ")");
        } catch (InvalidSyntaxException ex) {
            //should not occur
            LOG.log(Level.SEVERE, "This is a programming error and should not be a checked exception", ex);
        }

        List<ModelExtension> extensions = getServices(ModelExtension.class);
        for (ModelExtension ext : extensions) {
            registered(ext);
        }
    }

    private void registered(ModelExtension extension) {
        synchronized (modelTypeMap) {
            // A type whose ID is already known replaces the old entry in the map. Model types are
            // appended to the list here, while unregistered rebuilds that list from the map.
            for (ModelType modelType : extension.getModelTypes()) {
                modelTypeMap.put(modelType.getID(), modelType);
                modelTypes.add(modelType);
            }
        }
        synchronized (symbolTypeMap) {
            for (SymbolType symbolType : extension.getSymbolTypes()) {
                symbolTypeMap.put(symbolType.getID(), symbolType);
            }
            // The sorted list is rebuilt from the whole map and ordered by name ignoring case, so
            // the names beta and Alpha come out as Alpha, beta.
            sortedSymbolTypes.clear();
            sortedSymbolTypes.addAll(symbolTypeMap.values());
            sortedSymbolTypes.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        }
        synchronized (edgeTypeMap) {
            for (EdgeType edgeType : extension.getEdgeTypes()) {
                edgeTypeMap.put(edgeType.getID(), edgeType);
            }
            edgeTypes.clear();
            edgeTypes.addAll(edgeTypeMap.values());
        }
    }

    /**
     * Types are removed by ID, so a type with the same ID is removed even if another extension
     * supplied it. Each list is then rebuilt from what is left in its map.
     */
    private void unregistered(ModelExtension extension) {
        synchronized (modelTypeMap) {
            for (ModelType modelType : extension.getModelTypes()) {
                modelTypeMap.remove(modelType.getID());
            }
            modelTypes.clear();
            modelTypes.addAll(modelTypeMap.values());
        }
        synchronized (symbolTypeMap) {
            for (SymbolType symbolType : extension.getSymbolTypes()) {
                symbolTypeMap.remove(symbolType.getID());
            }
            sortedSymbolTypes.clear();
            sortedSymbolTypes.addAll(symbolTypeMap.values());
            sortedSymbolTypes.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        }
        synchronized (edgeTypeMap) {
            for (EdgeType edgeType : extension.getEdgeTypes()) {
                edgeTypeMap.remove(edgeType.getID());
            }
            edgeTypes.clear();
            edgeTypes.addAll(edgeTypeMap.values());
        }
    }

    @Override
    public BundleContext getContext() {
        return ctx;
    }

    @Override
    public List<ModelType> getModelTypes() {
        return exposedModelTypes;
    }

    /**
     * Holding the map's lock keeps the lookups consistent with each other. Unknown IDs become
     * placeholders, so the result has one entry per ID, in the order given.
     */
    @Override
    public List<ModelType> getModelTypes(Collection<String> typeIDs) {
        List<ModelType> types = new ArrayList<>();
        synchronized (modelTypeMap) {
            for (String typeID : typeIDs) {
                types.add(getModelType(typeID));
            }
        }
        return types;
    }

    @Override
    public ModelType getModelType(String typeID) {
        ModelType result = this.modelTypeMap.get(typeID);
        // An ID not in the map yields an UnknownModelType, so callers never get null.
        if (result == null) {
            result = new UnknownModelType(typeID);
        }
        return result;
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return exposedSortedSymbolTypes;
    }

    @Override
    public List<SymbolType> getSymbolTypes(Collection<String> typeIDs) {
        List<SymbolType> types = new ArrayList<>();
        synchronized (symbolTypeMap) {
            for (String typeID : typeIDs) {
                types.add(getSymbolType(typeID));
            }
        }
        return types;
    }

    @Override
    public SymbolType getSymbolType(String typeID) {
        SymbolType result = this.symbolTypeMap.get(typeID);
        if (result == null) {
            result = new UnknownSymbolType(typeID);
        }
        return result;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return exposedEdgeTypes;
    }

    @Override
    public List<EdgeType> getEdgeTypes(Collection<String> typeIDs) {
        List<EdgeType> types = new ArrayList<>();
        synchronized (edgeTypeMap) {
            for (String typeID : typeIDs) {
                types.add(getEdgeType(typeID));
            }
        }
        return types;
    }

    @Override
    public EdgeType getEdgeType(String typeID) {
        EdgeType result = this.edgeTypeMap.get(typeID);
        if (result == null) {
            result = new UnknownEdgeType(typeID);
        }
        return result;
    }

    @Override
    public SymbolVariant getSymbolVariant(SymbolType symbolType, String variantID) {
        // Finds the variant by exact ID and falls back to the first variant when none matches. The
        // symbol type therefore needs at least one variant, or get(0) throws
        // IndexOutOfBoundsException.
        for (SymbolVariant variant : symbolType.getVariants()) {
            if (variant.getID().equals(variantID)) {
                return variant;
            }
        }
        return symbolType.getVariants().get(0);
    }

    @Override
    public <T> List<T> getServices(Class<T> clazz) {
        // The tracker is opened only to take a snapshot of the services present now, then closed
        // at once. It returns null when there are none, which gives an empty list. Null entries
        // are skipped and the rest are cast to T without a check.
        ServiceTracker tracker = new ServiceTracker(ctx, clazz.getName(), null);
        tracker.open();
        Object[] services = tracker.getServices();
        tracker.close();
        List<T> result = new ArrayList<>();
        if (services != null) {
            for (Object service : services) {
                if (service != null) {
                    result.add((T) service);
                }
            }
        }
        return result;
    }

    public void dispose() {
        // Only detaches the listener; types already registered stay available.
        ctx.removeServiceListener(serviceListener);
    }

}
