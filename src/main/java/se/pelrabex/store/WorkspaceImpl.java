/*
 * Maps rows of the workspace table to objects whose setters change memory only until save writes
 * them back. The configuration text is read lazily and written only once it has been read or set.
 * copy builds a snapshot or child workspace by cloning rows and tracking maps from old to new IDs.
 * Models and symbols are copied first, then their dependent tables, then vertices, edges and
 * breakdowns, each remapped through the earlier maps. Model and symbol lookups are scoped to this
 * workspace's ID.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a local repository. A snapshot is a locked copy of a workspace's approved models; a child is an
 * editable copy. Both remember the workspace they were made from as their parent.
 */
final class WorkspaceImpl implements MTWorkspace {

    /**
     * The constructor reads rows by position in this order; configuration is left out and loaded
     * on demand.
     */
    private static final String COLUMNS = "id, fk_parent, title, active, locked, created";

    private final LocalRepositoryConnection c;
    private long id;
    private Long parentId;
    private String title;
    private boolean active;
    /**
     * Set only from the row, since no setter changes it; save writes it back as read.
     */
    private boolean locked;
    private Date created;
    private String configuration;
    /**
     * Tracks whether configuration has been read or set, so save never writes an unread,
     * still-null configuration over the stored one.
     */
    private boolean configurationLoaded;

    private WorkspaceImpl(LocalRepositoryConnection c, Object[] row) {
        this.c = c;
        this.id = Db.id(row[0]);
        this.parentId = Db.idOrNull(row[1]);
        this.title = (String) row[2];
        this.active = Db.bool(row[3]);
        this.locked = Db.bool(row[4]);
        this.created = (Date) row[5];
    }

    static WorkspaceImpl find(LocalRepositoryConnection c, long id) {
        Object[] row = c.db().one("SELECT " + COLUMNS + " FROM workspace WHERE id = ?", id);
        return row == null ? null : new WorkspaceImpl(c, row);
    }

    static List<WorkspaceImpl> findAll(LocalRepositoryConnection c) {
        List<WorkspaceImpl> list = new ArrayList<>();
        for (Object[] row : c.db().query("SELECT " + COLUMNS + " FROM workspace ORDER BY id")) {
            list.add(new WorkspaceImpl(c, row));
        }
        return list;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public long getRepositoryID() {
        return c.repositoryId();
    }

    @Override
    public Date getCreationDate() {
        return created;
    }

    @Override
    public MTWorkspace getParent() {
        // Builds a new object on each call, and returns null when there is no parent or its row is
        // gone.
        return parentId == null ? null : find(c, parentId);
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public synchronized String getConfiguration() {
        if (!configurationLoaded) {
            // Read once, then cached; later calls return the cached text even if the row changes.
            configuration = (String) c.db().one("SELECT configuration FROM workspace WHERE id = ?", id)[0];
            configurationLoaded = true;
        }
        return configuration;
    }

    @Override
    public synchronized void setConfiguration(String configurationXML) {
        configuration = configurationXML;
        configurationLoaded = true;
    }

    @Override
    public synchronized void save() {
        c.db().update("UPDATE workspace SET title = ?, active = ?, locked = ? WHERE id = ?", title, active, locked, id);
        if (configurationLoaded) {
            // Skipped while the configuration was never read or set, so the stored text stays as
            // it is.
            c.db().update("UPDATE workspace SET configuration = ? WHERE id = ?", configuration, id);
        }
    }

    @Override
    public MTWorkspace createSnapshot(String snapshotTitle) {
        Access.require(c, RepositoryPrivilege.SNAPSHOT_CREATE);
        // Snapshots and children need the same SNAPSHOT_CREATE privilege.
        return copy(snapshotTitle, true);
    }

    @Override
    public MTWorkspace createChild(String childTitle) {
        Access.require(c, RepositoryPrivilege.SNAPSHOT_CREATE);
        return copy(childTitle, false);
    }

    /**
     * Copies this workspace into a new workspace: a locked copy (a snapshot) gets only the approved models, with
     * the symbols they use; an editable copy gets all the content.
     */
    private MTWorkspace copy(String newTitle, boolean lockCopy) {
        Db db = c.db();
        // The new workspace starts active, points to this one as its parent, is stamped with the
        // current time and takes this workspace's configuration.
        long ws = db.insert("INSERT INTO workspace (fk_repository, fk_parent, title, active, locked, created, configuration) "
                + "VALUES (?, ?, ?, 1, ?, ?, ?)", c.repositoryId(), id, newTitle, lockCopy, new Date(), getConfiguration());
        // The same condition is appended to the model copy and nested in the symbol filter, so a
        // snapshot copies models with workflow_state APPROVED and a child copies every model.
        String approved = lockCopy ? " AND workflow_state = 'APPROVED'" : "";
        Map<Long, Long> models = copyRows(db, "model", "fk_workspace", id, ws, approved);
        // A snapshot copies only the symbols placed as vertices in this workspace's approved
        // models, and a child copies all symbols. Both maps must exist before any dependent rows
        // are copied.
        Map<Long, Long> symbols = copyRows(db, "symbol", "fk_workspace", id, ws, lockCopy ? " AND id IN (SELECT fk_symbol "
                + "FROM vertex WHERE fk_model IN (SELECT id FROM model WHERE fk_workspace = " + id + approved + "))" : "");
        copyChildren(db, "model_title", "fk_model", models);
        copyChildren(db, "model_role", "fk_model", models);
        copyChildren(db, "model_layer", "fk_model", models);
        copyChildren(db, "symbol_title", "fk_symbol", symbols);
        copyChildren(db, "attribute", "fk_symbol", symbols);
        // Maps old vertex IDs to new ones, for the vertex children and for the edge endpoints
        // below.
        Map<Long, Long> vertices = new HashMap<>();
        for (Map.Entry<Long, Long> m : models.entrySet()) {
            for (Object[] v : db.query("SELECT id, uuid, fk_symbol, fk_layer_type, x, y, width, height, z_order, owning, frozen "
                    + "FROM vertex WHERE fk_model = ?", m.getKey())) {
                long nv = db.insert("INSERT INTO vertex (uuid, fk_model, fk_symbol, fk_layer_type, x, y, width, height, z_order, "
                        + "owning, frozen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", v[1], m.getValue(),
                        symbols.get(Db.id(v[2])), v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]);
                vertices.put(Db.id(v[0]), nv);
            }
        }
        copyChildren(db, "vertex_label", "fk_vertex", vertices);
        copyChildren(db, "vertex_property", "fk_vertex", vertices);
        // Edges are copied after all vertices, because fk_from and fk_to are remapped through the
        // vertex map.
        Map<Long, Long> edges = new HashMap<>();
        for (Map.Entry<Long, Long> m : models.entrySet()) {
            for (Object[] e : db.query("SELECT id, uuid, fk_from, fk_to, type_id, router_id, path, label_x, label_y, label_width, "
                    + "label_height, hide_arrows, label_along_line FROM edge WHERE fk_model = ?", m.getKey())) {
                long ne = db.insert("INSERT INTO edge (uuid, fk_model, fk_from, fk_to, type_id, router_id, path, label_x, label_y, "
                        + "label_width, label_height, hide_arrows, label_along_line) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        e[1], m.getValue(), vertices.get(Db.id(e[2])), vertices.get(Db.id(e[3])), e[4], e[5], e[6], e[7], e[8],
                        e[9], e[10], e[11], e[12]);
                edges.put(Db.id(e[0]), ne);
            }
        }
        copyChildren(db, "edge_title", "fk_edge", edges);
        copyChildren(db, "edge_property", "fk_edge", edges);
        // Reads the whole breakdown table and keeps a row only if its model was copied and its
        // symbol and edge, when present, were copied too. For example, with model 5→20 and symbol
        // 9→31, (5, 9, null) becomes (20, 31, null); if symbol 9 was not copied, the row is
        // skipped.
        for (Object[] b : db.query("SELECT fk_model, fk_symbol, fk_edge FROM breakdown")) {
            Long model = models.get(Db.id(b[0]));
            if (model != null && (b[1] == null || symbols.containsKey(Db.id(b[1])))
                    && (b[2] == null || edges.containsKey(Db.id(b[2])))) {
                db.update("INSERT INTO breakdown (fk_model, fk_symbol, fk_edge) VALUES (?, ?, ?)", model,
                        b[1] == null ? null : symbols.get(Db.id(b[1])), b[2] == null ? null : edges.get(Db.id(b[2])));
            }
        }
        // Reloads the new row so the caller gets a full WorkspaceImpl.
        return find(c, ws);
    }

    /** Copies the rows of a table that belong to one workspace and meet the condition, and returns the map of old to new IDs. */
    private static Map<Long, Long> copyRows(Db db, String table, String fkColumn, long from, long to, String condition) {
        Map<Long, Long> ids = new HashMap<>();
        // The first list holds the column names, and the lists after it hold the rows.
        List<List<Object>> rows = db.raw("SELECT * FROM " + table + " WHERE " + fkColumn + " = " + from + condition);
        List<Object> names = rows.get(0);
        for (List<Object> row : rows.subList(1, rows.size())) {
            List<String> cols = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                // Names are lowercased so they compare with the lowercase fkColumn and "id".
                String name = names.get(i).toString().toLowerCase(Locale.ROOT);
                // Leaves out id so the database assigns a new one, and points the foreign-key
                // column at the target workspace.
                if (!name.equals("id")) {
                    cols.add(name);
                    values.add(name.equals(fkColumn) ? to : row.get(i));
                }
            }
            long newId = db.insert("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                    + "?, ".repeat(cols.size() - 1) + "?)", values.toArray());
            // Records the old ID, found in the column reported as "ID", against the generated one.
            ids.put(((Number) row.get(names.indexOf("ID"))).longValue(), newId);
        }
        return ids;
    }

    /** Copies the rows of a table that hang on copied rows, pointing them to the copies. */
    private static void copyChildren(Db db, String table, String fkColumn, Map<Long, Long> ids) {
        for (Map.Entry<Long, Long> e : ids.entrySet()) {
            List<List<Object>> rows = db.raw("SELECT * FROM " + table + " WHERE " + fkColumn + " = " + e.getKey());
            List<Object> names = rows.get(0);
            for (List<Object> row : rows.subList(1, rows.size())) {
                List<Object> values = new ArrayList<>();
                List<String> cols = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i).toString().toLowerCase(Locale.ROOT);
                    cols.add(name);
                    // Only the foreign-key column is redirected to the copied parent; every other
                    // column is copied as it is.
                    values.add(name.equals(fkColumn) ? e.getValue() : row.get(i));
                }
                db.update("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                        + "?, ".repeat(cols.size() - 1) + "?)", values.toArray());
            }
        }
    }

    @Override
    public MTQuery createQuery() {
        return new QueryImpl(c, id);
    }

    @Override
    public List<Long> findModelIDs() {
        return c.db().ids("SELECT id FROM model WHERE fk_workspace = ? ORDER BY id", id);
    }

    @Override
    public MTModel findModel(String uuid) {
        return ModelImpl.findOne(c, "uuid = ? AND fk_workspace = ?", uuid, id);
    }

    @Override
    public List<MTModel> findModelsByUUID(Collection<String> uuids) {
        List<MTModel> models = new ArrayList<>();
        // The LinkedHashSet drops repeated UUIDs while keeping the first order, and UUIDs with no
        // model are skipped.
        for (String uuid : new LinkedHashSet<>(uuids)) {
            MTModel model = findModel(uuid);
            if (model != null) {
                models.add(model);
            }
        }
        return models;
    }

    @Override
    public MTIterator<MTModelHeader> findModelHeadersByUUID(Collection<String> uuids) {
        return new ListIterator<>(new ArrayList<MTModelHeader>(findModelsByUUID(uuids)));
    }

    @Override
    public MTModel findModelByReferenceID(String referenceID) {
        return ModelImpl.findOne(c, "reference_id = ? AND fk_workspace = ?", referenceID, id);
    }

    @Override
    public MTModel findModelByPrefix(String prefix) {
        return ModelImpl.findOne(c, "prefix = ? AND fk_workspace = ?", prefix, id);
    }

    @Override
    public List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exactMatch, boolean ignoreCase) {
        Set<Long> ids = new LinkedHashSet<>();
        // With ignoreCase, both the wanted name and each title are lowercased with Locale.ROOT.
        String wanted = ignoreCase ? name.toLowerCase(Locale.ROOT) : name;
        for (Object[] row : c.db().query("SELECT s.id, t.fk_language, t.title FROM symbol s JOIN symbol_title t "
                + "ON t.fk_symbol = s.id WHERE s.fk_workspace = ? ORDER BY s.id", id)) {
            // Skips titles that are null. A null or empty language list means every language;
            // otherwise the title's language ID must equal one of theirs.
            if (row[2] == null || (languages != null && !languages.isEmpty()
                    && languages.stream().noneMatch(l -> l.getID() == Db.id(row[1])))) {
                continue;
            }
            String title = ignoreCase ? ((String) row[2]).toLowerCase(Locale.ROOT) : (String) row[2];
            // Exact mode compares whole titles; otherwise a substring is enough. For example,
            // "order" with ignoreCase matches "Purchase Order".
            if (exactMatch ? title.equals(wanted) : title.contains(wanted)) {
                // A symbol with several matching titles is added once, in symbol ID order.
                ids.add(Db.id(row[0]));
            }
        }
        return new ArrayList<>(ids);
    }

    @Override
    public MTCompleteModel createModel(ModelType type, String uuid) {
        return ModelImpl.create(c, id, type, uuid == null ? UUID.randomUUID().toString() : uuid);
    }

    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid) {
        return SymbolImpl.create(c, id, variant, uuid == null ? UUID.randomUUID().toString() : uuid);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality also requires the very same connection object; hashCode uses only the id, which
        // stays consistent with this.
        return obj instanceof WorkspaceImpl other && other.id == id && other.c == c;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
