/*
 * Loads, edits, saves and removes a symbol of a local repository together with its variant and its
 * attributes. The shared columns are read and written by the inherited read and write; this class
 * adds the variant_id column after them. Attributes are held in a map that is loaded on first use
 * and rewritten in full on save. Saving and removing notify the symbol store, and createRevision
 * returns an operation that raises the revision when performed.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol of a local repository: the object a model's vertices show, with its titles and attributes.
 */
final class SymbolImpl extends ContentImpl implements MTCompleteSymbol {

    /**
     * Names the variant together with the inherited typeId; setVariant changes both.
     */
    private String variantId;
    /**
     * Null until attributes() loads it or create sets it. save rewrites attribute rows only when
     * it is non-null, so attributes never read stay as they are in the database.
     */
    private Map<Long, AttributeImpl> attributes;

    private SymbolImpl(LocalRepositoryConnection c) {
        super(c);
    }

    static SymbolImpl create(LocalRepositoryConnection c, long workspace, SymbolVariant variant, String uuid) {
        SymbolImpl s = new SymbolImpl(c);
        s.init(workspace, uuid, variant.getType().getID());
        s.variantId = variant.getID();
        // A created symbol has no row until save; the empty map makes its first save write no
        // attribute rows.
        s.attributes = new LinkedHashMap<>();
        return s;
    }

    static List<SymbolImpl> find(LocalRepositoryConnection c, String where, Object... args) {
        List<SymbolImpl> list = new ArrayList<>();
        // where is spliced into the SQL as text and args bind its placeholders. variant_id is read
        // at index COLUMN_COUNT, just after the shared columns read from index 0.
        for (Object[] row : c.db().query("SELECT " + COLUMNS + ", variant_id FROM symbol WHERE " + where + " ORDER BY id", args)) {
            SymbolImpl s = new SymbolImpl(c);
            s.read(row, 0);
            s.variantId = (String) row[COLUMN_COUNT];
            list.add(s);
        }
        return list;
    }

    static SymbolImpl find(LocalRepositoryConnection c, long id) {
        List<SymbolImpl> list = find(c, "id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    String table() {
        return "symbol";
    }

    @Override
    public SymbolVariant getVariant() {
        return Types.variant(typeId, variantId);
    }

    /** Changes the symbol's variant, and so its type. */
    public void setVariant(SymbolVariant variant) {
        // The type follows the variant; nothing reaches the database until save.
        typeId = variant.getType().getID();
        variantId = variant.getID();
    }

    @Override
    public SymbolType getType() {
        return Types.symbolType(typeId);
    }

    @Override
    public String getReferenceID() {
        return referenceId;
    }

    @Override
    public MTSymbol expand() {
        return this;
    }

    @Override
    public Map<Long, Boolean> findParticipatesInModelIDs() {
        Map<Long, Boolean> map = new LinkedHashMap<>();
        // One entry per model in model ID order, holding the largest owning value among the
        // symbol's vertices in that model.
        for (Object[] row : c.db().query("SELECT fk_model, MAX(owning) FROM vertex WHERE fk_symbol = ? GROUP BY fk_model "
                + "ORDER BY fk_model", id)) {
            map.put(Db.id(row[0]), Db.bool(row[1]));
        }
        return map;
    }

    @Override
    public Map<MTModelHeader, Boolean> findParticipatesInModels() {
        Map<MTModelHeader, Boolean> map = new LinkedHashMap<>();
        for (Map.Entry<Long, Boolean> e : findParticipatesInModelIDs().entrySet()) {
            // Models that ModelImpl.find does not return are left out, and the remaining order is
            // kept.
            ModelImpl m = ModelImpl.find(c, e.getKey());
            if (m != null) {
                map.put(m, e.getValue());
            }
        }
        return map;
    }

    @Override
    public String getRawTitle() {
        return rawTitle(null);
    }

    @Override
    public String getRawTitle(MTLanguage language) {
        return rawTitle(language);
    }

    @Override
    public boolean isTranslated() {
        return translated();
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(ModelImpl.find(c, "id IN (SELECT fk_model FROM breakdown WHERE fk_symbol = ?)", id));
    }

    @Override
    public List<Long> findEdgeIDs() {
        return c.db().ids("SELECT e.id FROM edge e JOIN vertex v ON v.id = e.fk_from OR v.id = e.fk_to "
                + "WHERE v.fk_symbol = ? ORDER BY e.id", id);
    }

    /** Removes the symbol with its vertices, the edges at them, titles and attributes. */
    @Override
    public void remove() {
        // Write access is checked even for a never-saved symbol (id 0), which then has no rows to
        // delete.
        Access.requireWrite(canUserWrite(), "symbol " + uuid);
        if (id == 0) {
            return;
        }
        Db db = c.db();
        String vertices = "SELECT id FROM vertex WHERE fk_symbol = " + id;
        // The edges are found through the symbol's vertices, so rows hanging on edges and then the
        // edges themselves must go before the vertices. Without that order the subqueries would no
        // longer find them.
        db.update("DELETE FROM breakdown WHERE fk_edge IN (SELECT id FROM edge WHERE fk_from IN (" + vertices
                + ") OR fk_to IN (" + vertices + "))");
        String edges = "SELECT id FROM edge WHERE fk_from IN (" + vertices + ") OR fk_to IN (" + vertices + ")";
        db.update("DELETE FROM edge_title WHERE fk_edge IN (" + edges + ")");
        db.update("DELETE FROM edge_property WHERE fk_edge IN (" + edges + ")");
        db.update("DELETE FROM edge WHERE fk_from IN (" + vertices + ") OR fk_to IN (" + vertices + ")");
        db.update("DELETE FROM vertex_label WHERE fk_vertex IN (" + vertices + ")");
        db.update("DELETE FROM vertex_property WHERE fk_vertex IN (" + vertices + ")");
        db.update("DELETE FROM vertex WHERE fk_symbol = ?", id);
        // Rows that refer to the symbol itself go last, just before the symbol row.
        for (String table : new String[] {"symbol_title", "attribute", "breakdown"}) {
            db.update("DELETE FROM " + table + " WHERE fk_symbol = ?", id);
        }
        db.update("DELETE FROM symbol WHERE id = ?", id);
        c.store().symbolStore().fireRemoved(this);
    }

    @Override
    public synchronized MTAttribute getAttribute(MTAttributeType type) {
        // A type the symbol has no value for gets an empty attribute that stays in the map, so its
        // values are written on the next save. The type must be an AttributeTypeImpl or the cast
        // throws.
        return attributes().computeIfAbsent(((AttributeTypeImpl) type).getID(), k -> new AttributeImpl(c, (AttributeTypeImpl) type));
    }

    @Override
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        List<MTAttribute> list = new ArrayList<>();
        for (AttributeImpl a : attributes().values()) {
            // A null filter returns every attribute.
            if (filter == null || filter.test(a)) {
                list.add(a);
            }
        }
        return list;
    }

    private synchronized Map<Long, AttributeImpl> attributes() {
        if (attributes == null) {
            attributes = new LinkedHashMap<>();
            // One row per type and language. Rows with the same type are merged into one attribute
            // by language, and rows whose type cannot be found are skipped.
            for (Object[] row : c.db().query("SELECT fk_attribute_type, fk_language, data FROM attribute WHERE fk_symbol = ? "
                    + "ORDER BY fk_attribute_type", id)) {
                long typeId = Db.id(row[0]);
                AttributeImpl a = attributes.get(typeId);
                if (a == null) {
                    AttributeTypeImpl type = AttributeTypeImpl.find(c, typeId);
                    if (type == null) {
                        continue;
                    }
                    a = new AttributeImpl(c, type);
                    attributes.put(typeId, a);
                }
                a.put(Db.id(row[1]), (String) row[2]);
            }
        }
        return attributes;
    }

    /** Saves the symbol; its listeners are told after the symbol's lock is released (they may read it). */
    @Override
    public void save() {
        boolean added;
        synchronized (this) {
            Access.requireWrite(canUserWrite(), "symbol " + uuid);
            // Captured before write, since the UPDATE below uses the id that write leaves behind.
            added = id == 0;
            write();
            c.db().update("UPDATE symbol SET variant_id = ? WHERE id = ?", variantId, id);
            if (attributes != null) {
                // Attribute rows are replaced wholesale: one delete, then one insert per type and
                // language value.
                c.db().update("DELETE FROM attribute WHERE fk_symbol = ?", id);
                for (AttributeImpl a : attributes.values()) {
                    for (Map.Entry<Long, String> e : a.values().entrySet()) {
                        c.db().update("INSERT INTO attribute (fk_symbol, fk_attribute_type, fk_language, data) VALUES (?, ?, ?, ?)",
                                id, ((AttributeTypeImpl) a.getType()).getID(), e.getKey(), e.getValue());
                    }
                }
            }
        }
        // Listeners are told after the lock is released, as added for a new symbol or as changed
        // otherwise.
        if (added) {
            c.store().symbolStore().fireAdded(this);
        } else {
            c.store().symbolStore().fireChanged(this, new SymbolChangeEvent(this));
        }
    }

    private List<MTModel> models() {
        return new ArrayList<>(ModelImpl.find(c, "id IN (SELECT fk_model FROM vertex WHERE fk_symbol = ?)", id));
    }

    @Override
    public MTRevisionOperation createRevision() {
        // The models are looked up once, when the operation is created, and the same list goes to
        // the listeners when it runs.
        List<MTModel> models = models();
        return new RevisionOperationImpl(new ArrayList<>(models), message -> {
            // When performed, the operation raises the revision, unlocks it, writes the row, logs
            // a NEW_REVISION entry with the message and notifies the symbol store.
            revision++;
            revisionLocked = false;
            write();
            log(MTRevisionLogEntry.LogEventType.NEW_REVISION, message, null);
            c.store().symbolStore().fireRevisionCreated(this, models);
        });
    }

    @Override
    public boolean equals(Object obj) {
        // The same symbol loaded twice compares equal, because only uuid and workspace are
        // compared.
        return obj instanceof SymbolImpl other && other.uuid.equals(uuid) && other.workspaceId == workspaceId;
    }
}
