package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * Which attribute columns the attribute table shows, per symbol type, for the models of one model type.
 * A symbol type's natural columns are the repository's attribute types of that symbol type; the user
 * can hide (filter) some of them. Models themselves carry no attributes here.
 */
public class AttributeFilter implements AttributeEventHandler.AttributeListener {

    /** Told when the shown columns change. */
    @FunctionalInterface
    public interface FilterListener {
        void filterChanged();
    }

    private final AttributeEventHandler eventHandler;
    private final List<FilterListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<MTAttributeType>> natural = new HashMap<>();
    private final Map<String, Set<String>> hidden = new HashMap<>();
    private List<MTAttributeType> attributeTypes;

    /**
     * @param modelType the model type the filter is kept for (the caller keeps one filter a model type)
     * @param eventHandler tells about changed attribute types, and gives the store
     * @param attributeTypes the repository's attribute types
     */
    public AttributeFilter(ModelType modelType, AttributeEventHandler eventHandler,
            List<MTAttributeType> attributeTypes) {
        this.eventHandler = eventHandler;
        this.attributeTypes = new ArrayList<>(attributeTypes);
        eventHandler.addAttributeListener(this);
    }

    /** Sets the repository's attribute types. */
    public void setAttributeTypes(List<MTAttributeType> attributeTypes) {
        this.attributeTypes = new ArrayList<>(attributeTypes);
        natural.clear();
        fire();
    }

    /** Returns every attribute type of the repository. */
    public List<MTAttributeType> getAllAttributeTypes() {
        return Collections.unmodifiableList(attributeTypes);
    }

    /** Returns the attribute types objects of the type can have, in the repository's order. */
    public List<MTAttributeType> getNaturalConnections(Type type) {
        if (!(type instanceof SymbolType symbolType)) {
            return Collections.emptyList();
        }
        return natural.computeIfAbsent(key(type), k -> {
            MTRepository repository = eventHandler.getStore().getCurrentRepository();
            List<MTAttributeType> result = new ArrayList<>();
            for (MTAttributeType t : repository.findAttributeTypes(symbolType)) {
                attributeTypes.stream().filter(a -> a.getUUID().equals(t.getUUID())).findFirst()
                        .ifPresent(result::add);
            }
            return result;
        });
    }

    /** Returns the attribute types shown for the type: the natural ones the user did not hide. */
    public List<MTAttributeType> getConnections(Type type) {
        Set<String> hiddenOfType = hidden.getOrDefault(key(type), Collections.emptySet());
        List<MTAttributeType> result = new ArrayList<>();
        for (MTAttributeType t : getNaturalConnections(type)) {
            if (!hiddenOfType.contains(t.getUUID())) {
                result.add(t);
            }
        }
        return result;
    }

    /** Hides the attribute type's column for the type. */
    public void addFilter(Type type, MTAttributeType attributeType) {
        if (hidden.computeIfAbsent(key(type), k -> new HashSet<>()).add(attributeType.getUUID())) {
            fire();
        }
    }

    /** Shows the attribute type's column for the type again. */
    public void removeFilter(Type type, MTAttributeType attributeType) {
        Set<String> hiddenOfType = hidden.get(key(type));
        if (hiddenOfType != null && hiddenOfType.remove(attributeType.getUUID())) {
            fire();
        }
    }

    public void addFilterListener(FilterListener listener) {
        listeners.add(listener);
    }

    public void removeFilterListener(FilterListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void attributesChanged(MTSymbol symbol) {
    }

    /** The repository's attribute types changed: the natural columns are looked up again. */
    @Override
    public void attributeTypesChanged() {
        natural.clear();
        fire();
    }

    private static String key(Type type) {
        return type == null ? "" : (type instanceof SymbolType ? "symbol:" : "other:") + type.getID();
    }

    private void fire() {
        listeners.forEach(FilterListener::filterChanged);
    }
}
