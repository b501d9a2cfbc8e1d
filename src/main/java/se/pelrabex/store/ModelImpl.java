/*
 * Reads and writes one model of a local repository through the connection `c`: the static finders
 * build instances from `model` rows, and `create` builds a new one whose vertices and edges start
 * empty. Vertices, edges and layers are read once on first use and cached; later changes go both
 * to the database and to those cached lists. Adding content first saves a new model through
 * `ensureSaved`. `save` writes the model row, its workflow state and its non-background layers,
 * touches the repository and then fires the added or changed event outside the lock. The three
 * revision methods hand a callback to `RevisionOperationImpl`; the callback writes the model, logs
 * the step and fires an event.
 */
package se.pelrabex.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model of a local repository. The same object serves as header, model and complete model; its vertices,
 * edges and layers are read when first asked for.
 */
final class ModelImpl extends ContentImpl implements MTCompleteModel {

    /**
     * New models start editable; `find` replaces this with the stored `workflow_state` column.
     */
    private WorkflowState workflowState = WorkflowState.EDITABLE;
    /**
     * Null means the list was not read yet; the accessors below fill it on first use.
     */
    private List<VertexImpl> vertices;
    private List<EdgeImpl> edges;
    private List<LayerImpl> layers;
    /**
     * The `LayerTypeImpl.changes()` count seen when `layers` was last built; when it differs,
     * `getLayers` builds the list again.
     */
    private int layersRead;

    private ModelImpl(LocalRepositoryConnection c) {
        super(c);
    }

    static ModelImpl create(LocalRepositoryConnection c, long workspace, ModelType type, String uuid) {
        ModelImpl m = new ModelImpl(c);
        m.init(workspace, uuid, type.getID());
        // The empty lists keep the accessors from querying for vertices and edges of a model that
        // has no stored content.
        m.vertices = new ArrayList<>();
        m.edges = new ArrayList<>();
        return m;
    }

    static List<ModelImpl> find(LocalRepositoryConnection c, String where, Object... args) {
        List<ModelImpl> list = new ArrayList<>();
        // `where` is pasted into the SQL and `args` fill its placeholders. `workflow_state`
        // follows the shared columns, so it sits at index `COLUMN_COUNT` once `read` has taken the
        // columns from index 0.
        for (Object[] row : c.db().query("SELECT " + COLUMNS + ", workflow_state FROM model WHERE " + where + " ORDER BY id", args)) {
            ModelImpl m = new ModelImpl(c);
            m.read(row, 0);
            m.workflowState = WorkflowState.valueOf((String) row[COLUMN_COUNT]);
            list.add(m);
        }
        return list;
    }

    /**
     * The rows are ordered by id, so with several matches this returns the one with the lowest id,
     * and null when none match.
     */
    static ModelImpl findOne(LocalRepositoryConnection c, String where, Object... args) {
        List<ModelImpl> list = find(c, where, args);
        return list.isEmpty() ? null : list.get(0);
    }

    static ModelImpl find(LocalRepositoryConnection c, long id) {
        return findOne(c, "id = ?", id);
    }

    @Override
    String table() {
        return "model";
    }

    LocalRepositoryConnection connection() {
        return c;
    }

    @Override
    public void setLastModified(Date date) {
        lastModified = date;
        // An unsaved model (id 0) only keeps the date in the field.
        if (id != 0) {
            c.db().update("UPDATE model SET last_modified = ? WHERE id = ?", date, id);
        }
    }

    @Override
    public ModelType getType() {
        return Types.modelType(typeId);
    }

    @Override
    public void setType(ModelType type) {
        typeId = type.getID();
        // Dropping the cached layers makes the next `getLayers` read the layer types of the new
        // model type.
        layers = null;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void setReferenceID(String referenceID) {
        this.referenceId = referenceID;
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    @Override
    public void setWorkflowState(WorkflowState state) {
        workflowState = state;
    }

    @Override
    public void setPermissions(MTPermissions permissions) {
        this.permissions = permissions;
    }

    @Override
    public long getRepositoryID() {
        return c.repositoryId();
    }

    @Override
    public long getWorkspaceID() {
        return workspaceId;
    }

    @Override
    public MTModel expand() {
        return this;
    }

    @Override
    public MTCompleteModel load() {
        // An unsaved model returns itself. A stored one is read again as a new object, so edits
        // not yet saved here are absent from it, and it is null once the row is gone.
        return id == 0 ? this : find(c, id);
    }

    @Override
    public List<MTSymbolHeader> findSymbolHeaders() {
        // The `IN` subquery yields each symbol used by this model's vertices once, however many
        // vertices show it.
        return new ArrayList<>(SymbolImpl.find(c, "id IN (SELECT fk_symbol FROM vertex WHERE fk_model = ?)", id));
    }

    /** Removes the model with its vertices, edges and breakdown links; the symbols stay. */
    @Override
    public boolean remove() {
        // Without write access nothing is deleted. An unsaved model returns true without deleting
        // anything or firing an event.
        if (!canUserWrite()) {
            return false;
        }
        if (id != 0) {
            Db db = c.db();
            // Rows that point at a vertex or edge go first, then the edges, then the vertices, and
            // the model row last.
            db.update("DELETE FROM vertex_label WHERE fk_vertex IN (SELECT id FROM vertex WHERE fk_model = ?)", id);
            db.update("DELETE FROM vertex_property WHERE fk_vertex IN (SELECT id FROM vertex WHERE fk_model = ?)", id);
            db.update("DELETE FROM breakdown WHERE fk_edge IN (SELECT id FROM edge WHERE fk_model = ?)", id);
            db.update("DELETE FROM edge_title WHERE fk_edge IN (SELECT id FROM edge WHERE fk_model = ?)", id);
            db.update("DELETE FROM edge_property WHERE fk_edge IN (SELECT id FROM edge WHERE fk_model = ?)", id);
            db.update("DELETE FROM edge WHERE fk_model = ?", id);
            db.update("DELETE FROM vertex WHERE fk_model = ?", id);
            for (String table : new String[] {"model_title", "model_role", "model_layer", "breakdown"}) {
                db.update("DELETE FROM " + table + " WHERE fk_model = ?", id);
            }
            db.update("DELETE FROM model WHERE id = ?", id);
            // The repository's model count is recorded after the row is deleted, so it already
            // leaves this model out.
            c.touch();
            c.store().modelStore().fireRemoved(this);
        }
        return true;
    }

    @Override
    public MTRevisionOperation createRevision() {
        return new RevisionOperationImpl(List.of(this), message -> {
            // Example: revision 3, locked, becomes revision 4, editable and unlocked. An unlocked
            // model keeps its workflow state.
            revision++;
            workflowState = revisionLocked ? WorkflowState.EDITABLE : workflowState;
            revisionLocked = false;
            write();
            // The workflow state is written by its own update here, as in `save`.
            c.db().update("UPDATE model SET workflow_state = ? WHERE id = ?", workflowState, id);
            log(MTRevisionLogEntry.LogEventType.NEW_REVISION, message, workflowState.name());
            c.store().modelStore().fireRevisionCreated(this);
        });
    }

    @Override
    public MTRevisionOperation changeRevision() {
        return new RevisionOperationImpl(List.of(this), message -> {
            // A full `save`, so the write check, the lock and the changed event all apply before
            // the log entry.
            save();
            log(MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION, message, workflowState.name());
            c.store().modelStore().fireRevisionChanged(this);
        });
    }

    @Override
    public MTRevisionOperation lockRevision() {
        return new RevisionOperationImpl(List.of(this), message -> {
            // Only the lock flag changes; the revision number and the workflow state stay as they
            // are.
            revisionLocked = true;
            write();
            c.db().update("UPDATE model SET workflow_state = ? WHERE id = ?", workflowState, id);
            log(MTRevisionLogEntry.LogEventType.REVISION_LOCKED, message, workflowState.name());
            c.store().modelStore().fireRevisionLocked(this);
        });
    }

    /** Saves the model; its listeners are told after the model's lock is released (they may paint it). */
    @Override
    public void save() {
        boolean added;
        synchronized (this) {
            Access.requireWrite(canUserWrite(), "model " + uuid);
            requireLock();
            // Taken before `write`, so the event reports whether the model was new when the save
            // began.
            added = id == 0;
            write();
            c.db().update("UPDATE model SET workflow_state = ? WHERE id = ?", workflowState, id);
            // Layers that were never read (null) leave the stored `model_layer` rows untouched.
            // Read layers replace those rows completely.
            if (layers != null) {
                c.db().update("DELETE FROM model_layer WHERE fk_model = ?", id);
                for (LayerImpl layer : layers) {
                    // The background layer gets no row, because a vertex with no layer type
                    // already belongs to it.
                    if (layer.isBackgroundLayer()) {
                        continue;
                    }
                    c.db().update("INSERT INTO model_layer (fk_model, fk_layer_type) VALUES (?, ?)", id, layer.getLayerType().getID());
                }
            }
            c.touch();
        }
        // Fired after the synchronized block, so listeners run without holding the model's lock.
        if (added) {
            c.store().modelStore().fireAdded(this);
        } else {
            c.store().modelStore().fireChanged(this, new ModelChangeEvent(this));
        }
    }

    /** Saves a new model before content is added to it. */
    private void ensureSaved() {
        // Adding vertices or edges relies on this, so content is only ever added to a stored
        // model.
        if (id == 0) {
            save();
        }
    }

    @Override
    public synchronized List<MTCompleteVertex> getVertices() {
        // A copy, so callers cannot change the cached list that the add and remove methods keep.
        return new ArrayList<>(vertices());
    }

    synchronized List<VertexImpl> vertices() {
        if (vertices == null) {
            vertices = VertexImpl.findByModel(this);
        }
        return vertices;
    }

    @Override
    public synchronized List<MTCompleteEdge> getEdges() {
        return new ArrayList<>(edges());
    }

    synchronized List<EdgeImpl> edges() {
        if (edges == null) {
            edges = EdgeImpl.findByModel(this);
        }
        return edges;
    }

    VertexImpl vertex(long vertexId) {
        // A linear search of the cached vertices by id. It reads them first if needed and returns
        // null for an id not in this model.
        for (VertexImpl v : vertices()) {
            if (v.id() == vertexId) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns a layer for every layer type of the model's type, and last the background layer. They are read again
     * once a layer type was saved or removed.
     */
    @Override
    public synchronized List<MTCompleteLayer> getLayers() {
        // Layers are built anew when they were never read or when a layer type was saved or
        // removed since the last build.
        if (layers == null || layersRead != LayerTypeImpl.changes()) {
            layersRead = LayerTypeImpl.changes();
            layers = new ArrayList<>();
            for (LayerTypeImpl type : LayerTypeImpl.findByModelType(c, typeId)) {
                layers.add(new LayerImpl(type));
            }
            // The background layer always goes last, and `layer` and `addLayerType` rely on that
            // position. Example: two layer types A and B give [A, B, background].
            layers.add(new LayerImpl(LayerTypeImpl.background(typeId)));
        }
        return new ArrayList<>(layers);
    }

    @Override
    public synchronized List<MTSymbol> getSymbols() {
        Map<Long, MTSymbol> symbols = new LinkedHashMap<>();
        for (VertexImpl v : vertices()) {
            // Keyed by symbol id, keeping the first vertex's symbol in vertex order. Example:
            // vertices showing symbols 5, 7, 5 give [5, 7].
            symbols.putIfAbsent(v.symbolId(), v.getSymbol());
        }
        return new ArrayList<>(symbols.values());
    }

    @Override
    public synchronized Rectangle getBounds() {
        Rectangle bounds = null;
        for (VertexImpl v : vertices()) {
            // The first rectangle is copied and `union` returns a new one, so no vertex's bounds
            // are changed. A model without vertices gets an empty rectangle.
            bounds = bounds == null ? new Rectangle(v.getBounds()) : bounds.union(v.getBounds());
        }
        return bounds == null ? new Rectangle() : bounds;
    }

    @Override
    public synchronized MTCompleteVertex addSymbol(MTSymbol symbol, Point location) {
        ensureSaved();
        SymbolImpl s = (SymbolImpl) symbol;
        // An unsaved symbol is stored first, because the owning check below queries by its id.
        if (s.getID() == 0) {
            s.save();
        }
        // The query is not limited to this model. The vertex owns the symbol only when no vertex
        // anywhere in the repository shows it yet.
        boolean owning = c.db().one("SELECT id FROM vertex WHERE fk_symbol = ?", s.getID()) == null;
        // A new vertex is 120 by 60, with its top left corner at the location.
        VertexImpl v = VertexImpl.create(this, s, new Rectangle(location.x, location.y, 120, 60), owning);
        v.save();
        vertices().add(v);
        return v;
    }

    @Override
    public synchronized void insertVertex(MTCompleteVertex vertex) {
        ensureSaved();
        VertexImpl v = (VertexImpl) vertex;
        if (v.model() == this && vertices().contains(v)) {
            // already placed here by addSymbol: only store it
            v.save();
            return;
        }
        // This model's own unsaved vertex is stored as it is. A vertex of another model, or one
        // that is already stored, is copied into this model.
        VertexImpl inserted = v.model() == this && v.id() == 0 ? v : v.copyTo(this);
        inserted.save();
        // The `contains` check keeps a vertex from appearing twice in the cached list.
        if (!vertices().contains(inserted)) {
            vertices().add(inserted);
        }
    }

    /**
     * Adds an edge of the given type between two vertices of this model, through the given control points,
     * and stores it.
     */
    public synchronized MTCompleteEdge addEdge(EdgeType type, MTCompleteVertex from, MTCompleteVertex to, List<Point> path) {
        ensureSaved();
        // Each edge gets a fresh random UUID; a null path keeps the path the edge was created
        // with.
        EdgeImpl e = EdgeImpl.create(this, type.getID(), null, (VertexImpl) from, (VertexImpl) to, UUID.randomUUID().toString());
        if (path != null) {
            e.getPath().setControlPoints(path);
        }
        e.save();
        edges().add(e);
        return e;
    }

    /** Puts back an edge of this model that was removed, such as on undo, and stores it. */
    public synchronized void insertEdge(MTCompleteEdge edge) {
        ensureSaved();
        EdgeImpl e = (EdgeImpl) edge;
        e.save();
        if (!edges().contains(e)) {
            edges().add(e);
        }
    }

    /** Removes a vertex and the edges connected to it from this model. */
    public synchronized void removeVertex(MTCompleteVertex vertex) {
        VertexImpl v = (VertexImpl) vertex;
        // The loop runs over a copy because `removeEdge` removes from the cached edge list.
        // Matching is by identity, so only edges that hold this exact vertex object are removed.
        for (EdgeImpl e : new ArrayList<>(edges())) {
            if (e.getFrom() == v || e.getTo() == v) {
                removeEdge(e);
            }
        }
        v.delete();
        vertices().remove(v);
    }

    /** Removes an edge from this model. */
    public synchronized void removeEdge(MTCompleteEdge edge) {
        EdgeImpl e = (EdgeImpl) edge;
        e.delete();
        edges().remove(e);
    }

    /** Adds a layer type made after the model's layers were read. */
    @Override
    public synchronized void addLayerType(MTLayerType layerType) {
        LayerImpl layer = new LayerImpl((LayerTypeImpl) layerType);
        // `getLayers` makes sure `layers` is built, and the list compares layers by their type, so
        // a known type is skipped. Example: [A, B, background] plus C gives [A, B, C, background].
        if (!getLayers().contains(layer)) {
            layers.add(layers.size() - 1, layer);
        }
    }

    /** Moves the vertex to the layer type; null or the background layer type moves it to the background. */
    @Override
    public void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType) {
        LayerTypeImpl type = (LayerTypeImpl) layerType;
        // The background type becomes null, so the vertex stores no layer type.
        if (type != null && type.isBackground()) {
            type = null;
        }
        if (type != null) {
            // A real layer type is added to the model first, so `layer` finds it for this vertex.
            addLayerType(type);
        }
        ((VertexImpl) vertex).setLayerType(type);
    }

    /** Returns the layer of the layer type, or the background layer for no layer type or one the model does not have. */
    synchronized LayerImpl layer(Long layerTypeId) {
        getLayers();
        for (LayerImpl layer : layers) {
            // `layerTypeId` is unboxed for the comparison; the null check comes first, so an
            // absent id never gets that far.
            if (layerTypeId != null && !layer.isBackgroundLayer() && layer.getLayerType().getID() == layerTypeId) {
                return layer;
            }
        }
        // The fallback is the last element, which is the background layer. Example: id 9 among
        // [A(4), background] gives the background.
        return layers.get(layers.size() - 1);
    }

    @Override
    public Set<MTUserHeader> getMaintainers() {
        return roleUsers(WorkflowRoleListener.Role.MAINTAINER);
    }

    @Override
    public Set<MTUserHeader> getReviewers() {
        return roleUsers(WorkflowRoleListener.Role.REVIEWER);
    }

    @Override
    public Set<MTUserHeader> getApprovers() {
        return roleUsers(WorkflowRoleListener.Role.APPROVER);
    }

    private Set<MTUserHeader> roleUsers(WorkflowRoleListener.Role role) {
        Set<MTUserHeader> users = new LinkedHashSet<>();
        // One query per role. The `LinkedHashSet` keeps the query's order and drops a user listed
        // twice.
        for (Long u : c.db().ids("SELECT fk_user FROM model_role WHERE fk_model = ? AND role = ?", id, role)) {
            users.add(UserImpl.find(c, u));
        }
        return users;
    }

    @Override
    public Set<MTSubscriber> getSubscribers() {
        // Subscribers are kept by the model store and keyed by the model's UUID, not read from the
        // model's tables.
        return c.store().modelStore().subscribers(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        // Two objects read separately for the same model in the same workspace are equal, which
        // matters for the `contains` checks on cached lists.
        return obj instanceof ModelImpl other && other.uuid.equals(uuid) && other.workspaceId == workspaceId;
    }
}
