package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Runs the queries behind the tabs of the object information panel for one
 * model or symbol: the models a symbol participates in, its relationships,
 * the documents of a model or symbol, its descriptions and the lists that
 * apply to it. Results are cached until refreshed or {@link #clearCache()}.
 */
public class ObjectInfoLoader {

    /** The number of entries loaded when results are limited. */
    static final int LIMIT = 10;

    /** The ID of the symbol type of documents. */
    private static final String DOCUMENT_TYPE = "CORE_DOCUMENT";

    private static final Map<String, Result> cache = new ConcurrentHashMap<>();

    /**
     * A relationship of a symbol: the symbol at the other end of its edges,
     * and whether the edge goes out of the symbol.
     */
    public record Relation(MTSymbol symbol, boolean outgoing) {
    }

    private record Result(Object data, int size) {
    }

    /** The store whose saved models and symbols make the cache stale. */
    private static MTStore watchedStore;

    private final MTStore store;
    private final MTCompleteModel model;
    private final MTCompleteSymbol symbol;
    private int resultSize;

    public ObjectInfoLoader(MTStore store, MTCompleteModel model) {
        watch(store);
        this.store = store;
        this.model = model;
        this.symbol = null;
    }

    public ObjectInfoLoader(MTStore store, MTCompleteSymbol symbol) {
        watch(store);
        this.store = store;
        this.model = null;
        this.symbol = symbol;
    }

    /**
     * Forgets the cached results whenever a model or a symbol of the store is saved: a saved model changes what
     * its symbols participate in and relate to, not only its own tabs, and a saved symbol its descriptions.
     */
    private static synchronized void watch(MTStore store) {
        if (store != null && store != watchedStore && store.getModelStore() != null) {
            watchedStore = store;
            store.getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
                @Override
                public void modelChanged(MTModelHeader changed, ModelChangeEvent event) {
                    clearCache();
                }
            });
            store.getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreAdapter() {
                @Override
                public void symbolChanged(MTSymbol changed, SymbolChangeEvent event) {
                    clearCache();
                }
            });
        }
    }

    /**
     * Forgets all cached results.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * @return the number of results found by the last {@link #loadTab}, which
     *         may be more than it returned
     */
    public int getResultSize() {
        return resultSize;
    }

    /**
     * Loads the information of a tab.
     *
     * @param type the tab
     * @param refresh true to query again instead of using the cache
     * @param limit true to return at most {@link #LIMIT} entries of a list
     * @return the tab's data: a list of models (Participates), of
     *         {@link Relation}s (Relationships), of symbols (Documents), a map
     *         from attribute type UUID to text (Descriptions) or a list of
     *         {@link MTList}s (Lists); null for other tabs
     */
    public Object loadTab(TabType type, boolean refresh, boolean limit) {
        long id = model != null ? model.getID() : symbol.getID();
        String key = (model != null ? "model:" : "symbol:") + id + ":" + type;
        Result result = refresh ? null : cache.get(key);
        if (result == null) {
            result = query(type);
            cache.put(key, result);
        }
        resultSize = result.size();
        if (limit && type != TabType.Lists && result.data() instanceof List<?> list && list.size() > LIMIT) {
            return new ArrayList<>(list.subList(0, LIMIT));
        }
        return result.data();
    }

    private Result query(TabType type) {
        Object data;
        switch (type) {
        case Participates:
            data = symbol == null ? List.of() : findParticipates();
            break;
        case Relationships:
            data = symbol == null ? List.of() : findRelations();
            break;
        case Documents:
            data = findDocuments();
            break;
        case Descriptions:
            data = symbol == null ? Map.of() : findDescriptions();
            break;
        case Lists:
            data = symbol == null ? List.of() : findLists();
            break;
        default:
            data = null;
        }
        int size = data instanceof List<?> list ? list.size() : data instanceof Map<?, ?> map ? map.size() : 0;
        return new Result(data, size);
    }

    private List<MTModelHeader> findParticipates() {
        List<MTModelHeader> models = new ArrayList<>(symbol.findParticipatesInModels().keySet());
        models.sort(Comparator.comparing(m -> String.valueOf(m.getTitle()), String.CASE_INSENSITIVE_ORDER));
        return models;
    }

    private List<Relation> findRelations() {
        List<Long> edgeIds = symbol.findEdgeIDs();
        if (edgeIds == null || edgeIds.isEmpty()) {
            return new ArrayList<>();
        }
        // the other end of each edge, with its direction, once
        Set<Map.Entry<Long, Boolean>> ends = new LinkedHashSet<>();
        for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIds)) {
            boolean outgoing = edge.getFromSymbolID() == symbol.getID();
            long other = outgoing ? edge.getToSymbolID() : edge.getFromSymbolID();
            ends.add(Map.entry(other, outgoing));
        }
        Map<Long, MTSymbol> symbols = findSymbols(ends.stream().map(Map.Entry::getKey).distinct().toList());
        List<Relation> relations = new ArrayList<>();
        for (Map.Entry<Long, Boolean> end : ends) {
            MTSymbol other = symbols.get(end.getKey());
            if (other != null) {
                relations.add(new Relation(other, end.getValue()));
            }
        }
        relations.sort(Comparator.comparing((Relation r) -> !r.outgoing())
                .thenComparing(r -> String.valueOf(r.symbol().getTitle()), String.CASE_INSENSITIVE_ORDER));
        return relations;
    }

    private List<MTSymbol> findDocuments() {
        Map<Long, MTSymbol> documents = new LinkedHashMap<>();
        if (model != null) {
            for (MTCompleteVertex vertex : model.getVertices()) {
                MTCompleteSymbol s = vertex.getSymbol();
                if (s != null && isDocument(s.getType())) {
                    documents.putIfAbsent(s.getID(), s);
                }
            }
        } else {
            for (Relation relation : findRelations()) {
                if (isDocument(relation.symbol().getType())) {
                    documents.putIfAbsent(relation.symbol().getID(), relation.symbol());
                }
            }
        }
        List<MTSymbol> result = new ArrayList<>(documents.values());
        result.sort(Comparator.comparing(s -> String.valueOf(s.getTitle()), String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private Map<String, String> findDescriptions() {
        Map<String, String> descriptions = new HashMap<>();
        for (MTAttribute attribute : symbol.getAttributes(a -> !a.isEmpty())) {
            descriptions.put(attribute.getType().getUUID(), attribute.getData());
        }
        return descriptions;
    }

    private List<MTList> findLists() {
        MTRepository repository = store.getCurrentRepository();
        if (repository == null) {
            return new ArrayList<>();
        }
        List<MTList> lists = repository.findListsFor(symbol.getTypeID());
        return lists == null ? new ArrayList<>() : new ArrayList<>(lists);
    }

    private Map<Long, MTSymbol> findSymbols(List<Long> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, MTSymbol> byId = new HashMap<>();
        for (MTSymbol s : store.getSymbolStore().findSymbols(ids)) {
            byId.put(s.getID(), s);
        }
        return byId;
    }

    private static boolean isDocument(SymbolType type) {
        // a type that is not grouped is its own group parent
        for (SymbolType t = type; t != null; t = t.getGroupParent() == t ? null : t.getGroupParent()) {
            if (DOCUMENT_TYPE.equals(t.getID())) {
                return true;
            }
        }
        return false;
    }
}
