/*
 * Gives access to the models and edges of the open local repository. It writes breakdown rows and
 * workflow role assignments to that repository's database, and notifies two listener lists of
 * changes. Lookups go through the StoreImpl, and database work goes through the connection
 * store.local() returns at each call. The fire methods read the current workspace and repository
 * from the store at notification time, not when a listener registered. Subscribers are kept only
 * in memory, keyed by model UUID.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;

/**
 * The models and edges of the open local repository, and the listeners told when they change.
 */
final class ModelStoreImpl implements MTModelStore {

    private final StoreImpl store;
    /**
     * A copy-on-write list lets a listener add or remove listeners while a fire loop runs, since
     * each loop walks a snapshot. A listener added twice is called twice, and one remove drops
     * only one of those entries.
     */
    private final List<MTModelStoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<WorkflowRoleListener> roleListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a model UUID to its subscribers; entries are held only in memory and never reach the
     * database. ConcurrentHashMap accepts no null key.
     */
    private final Map<String, Set<MTSubscriber>> subscribers = new ConcurrentHashMap<>();

    ModelStoreImpl(StoreImpl store) {
        this.store = store;
    }

    @Override
    public MTModel findModel(long id) {
        return store.findModel(id);
    }

    /**
     * Ids for which findModel gives null are skipped, so the result can be shorter than ids and
     * positions need not line up. Order follows ids, and a repeated id yields the model twice.
     */
    @Override
    public List<MTModel> findModels(List<Long> ids) {
        List<MTModel> models = new ArrayList<>();
        for (Long id : ids) {
            MTModel m = findModel(id);
            if (m != null) {
                models.add(m);
            }
        }
        return models;
    }

    @Override
    public List<MTModelHeader> findModelHeaders(List<Long> ids) {
        return new ArrayList<>(findModels(ids));
    }

    /**
     * For each edge id, the owning model is read from the edge table, that model is loaded, and
     * its edges are scanned for the id; ids with no row are skipped. Each id loads its model
     * again, so three edges of one model cost three loads.
     */
    @Override
    public List<MTEdgeHeader> findEdgeHeaders(List<Long> ids) {
        LocalRepositoryConnection c = store.local();
        List<MTEdgeHeader> edges = new ArrayList<>();
        for (Long id : ids) {
            Object[] row = c.db().one("SELECT fk_model FROM edge WHERE id = ?", id);
            if (row != null) {
                for (EdgeImpl e : ModelImpl.find(c, Db.id(row[0])).edges()) {
                    if (e.id() == id) {
                        edges.add(e);
                    }
                }
            }
        }
        return edges;
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        // Deleting first keeps a model–symbol pair to one breakdown row even if it is created
        // twice. removeBreakdown fires no event itself, so the event is sent only after the
        // insert.
        removeBreakdown(model, symbol);
        store.local().db().update("INSERT INTO breakdown (fk_model, fk_symbol) VALUES (?, ?)", model.getID(), symbol.getID());
        fireChanged(model, new ModelChangeEvent(model));
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        removeBreakdown(model, edge);
        // The edge is cast to EdgeImpl to get its id, so an edge from any other implementation
        // throws ClassCastException.
        store.local().db().update("INSERT INTO breakdown (fk_model, fk_edge) VALUES (?, ?)", model.getID(), ((EdgeImpl) edge).id());
        fireChanged(model, new ModelChangeEvent(model));
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        store.local().db().update("DELETE FROM breakdown WHERE fk_model = ? AND fk_symbol = ?", model.getID(), symbol.getID());
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        store.local().db().update("DELETE FROM breakdown WHERE fk_model = ? AND fk_edge = ?", model.getID(), ((EdgeImpl) edge).id());
    }

    @Override
    public void setMaintainers(Map<MTModelHeader, Set<? extends MTUserHeader>> maintainers) {
        setRole(maintainers, WorkflowRoleListener.Role.MAINTAINER);
    }

    @Override
    public void setReviewers(Map<MTModelHeader, Set<? extends MTUserHeader>> reviewers) {
        setRole(reviewers, WorkflowRoleListener.Role.REVIEWER);
    }

    @Override
    public void setApprovers(Map<MTModelHeader, Set<? extends MTUserHeader>> approvers) {
        setRole(approvers, WorkflowRoleListener.Role.APPROVER);
    }

    /**
     * For each model, every row of this role is deleted before the given users are inserted, so
     * the set replaces the old one and an empty set clears the role. Users missing locally are
     * created by findOrCreate from their user id. Role listeners are told once per model, with
     * that model's workflow state.
     */
    private void setRole(Map<MTModelHeader, Set<? extends MTUserHeader>> map, WorkflowRoleListener.Role role) {
        LocalRepositoryConnection c = store.local();
        for (Map.Entry<MTModelHeader, Set<? extends MTUserHeader>> e : map.entrySet()) {
            c.db().update("DELETE FROM model_role WHERE fk_model = ? AND role = ?", e.getKey().getID(), role);
            for (MTUserHeader user : e.getValue()) {
                UserImpl u = UserImpl.findOrCreate(c, user.getUserId());
                c.db().update("INSERT INTO model_role (fk_model, fk_user, role) VALUES (?, ?, ?)", e.getKey().getID(), u.id(), role);
            }
            for (WorkflowRoleListener l : roleListeners) {
                l.workflowRoleChanged(e.getKey().getWorkflowState(), role);
            }
        }
    }

    /** Subscribers are told by a repository server; a local repository keeps them while it runs. */
    @Override
    public void setSubscribers(Map<MTModelHeader, Set<MTSubscriber>> map) {
        for (Map.Entry<MTModelHeader, Set<MTSubscriber>> e : map.entrySet()) {
            // Each listed model's set is replaced by a copy; models absent from the map keep their
            // earlier subscribers.
            subscribers.put(e.getKey().getUUID(), new LinkedHashSet<>(e.getValue()));
        }
    }

    Set<MTSubscriber> subscribers(String modelUuid) {
        // Returns a copy, so callers may change it freely; an unknown UUID gives an empty set.
        return new LinkedHashSet<>(subscribers.getOrDefault(modelUuid, Set.of()));
    }

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addWorkflowRoleListener(WorkflowRoleListener listener) {
        roleListeners.add(listener);
    }

    @Override
    public void removeWorkflowRoleListener(WorkflowRoleListener listener) {
        roleListeners.remove(listener);
    }

    /**
     * Listeners are called in registration order, on the calling thread.
     */
    void fireAdded(ModelImpl model) {
        for (MTModelStoreListener l : listeners) {
            l.modelAdded(model, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }

    void fireRemoved(ModelImpl model) {
        for (MTModelStoreListener l : listeners) {
            l.modelRemoved(model.getUUID(), model.getType(), store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }

    /**
     * Unlike the other fire methods, this one passes only the model and event, with no workspace
     * or repository.
     */
    void fireChanged(MTModelHeader model, ModelChangeEvent event) {
        for (MTModelStoreListener l : listeners) {
            l.modelChanged(model, event);
        }
    }

    void fireRevisionCreated(ModelImpl model) {
        for (MTModelStoreListener l : listeners) {
            l.revisionCreated(model, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }

    void fireRevisionLocked(ModelImpl model) {
        for (MTModelStoreListener l : listeners) {
            l.revisionLocked(model, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }

    void fireRevisionChanged(ModelImpl model) {
        for (MTModelStoreListener l : listeners) {
            l.revisionChanged(model, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }
}
