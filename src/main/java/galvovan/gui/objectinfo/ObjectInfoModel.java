/*
 * Tracks which repository object the info panel shows and fetches tab contents for it off the
 * Swing thread. Loading a model or symbol sets the current object and state and notifies listeners
 * at once on the caller's thread. It then queues one executor task that builds a loader for each
 * visible tab and posts each result to listeners through the Swing event queue. A repository
 * listener sets and clears a closed flag under a private lock, and every tab load checks that flag
 * while holding the same lock.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public class ObjectInfoModel {
    private final MTStore store;
    private final ExecutorService service;

    /**
     * NONE means no object is shown; the public reloadTab queues nothing in that state.
     */
    public static enum State {
        MODEL,
        SYMBOL,
        NONE
    }

    private final EventListenerList listeners = new EventListenerList();
    private State state = State.NONE;
    private MTDataObject currentObject;
    private MTCompleteModel currentModel;
    /**
     * Written by the repository listener and read by the reloadTab helpers; every access holds
     * lock.
     */
    private boolean closed = false;
    /**
     * Separate from the monitor of this object that the synchronized public methods use, so a
     * repository close waits only for a tab load that is running, not for loadDataObject.
     */
    private final Object lock = new Object();

    public ObjectInfoModel(MTStore store, ExecutorService executorService) {
        super();
        this.store = store;
        this.service = executorService;
        // repositoryClosing takes the lock, so it blocks until a tab load already running
        // finishes. Loads that start afterwards are skipped until repositoryOpened clears the
        // flag.
        store.addRepositoryStateListener(new MTRepositoryStateListener() {

            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                synchronized (lock) {
                    closed = false;
                }
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                synchronized (lock) {
                    closed = true;
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public MTDataObject getCurrentObject() {
        return currentObject;
    }

    public MTStore getStore() {
        return store;
    }

    /**
     * currentModel changes only through setCurrentModel; loading a model through loadDataObject
     * does not update it.
     */
    public Optional<MTCompleteModel> getCurrentModel() {
        return Optional.ofNullable(currentModel);
    }

    public void setCurrentModel(MTCompleteModel currentModel) {
        this.currentModel = currentModel;
    }

    /**
     * Resets to NONE and notifies listeners synchronously on the calling thread; currentModel is
     * left as it was.
     */
    public void clear() {
        state = State.NONE;
        currentObject = null;
        fireStateChanged();
    }

    public synchronized void loadDataObject(
            MTDataObject dao, Collection<TabType> visibleTabs) {
        loadDataObject(dao, visibleTabs, false);
    }

    /**
     * An object that is neither a complete model nor a complete symbol, including null, is
     * ignored: no state change, no event and no task.
     */
    public synchronized void loadDataObject(MTDataObject object, Collection<TabType> visibleTabs, boolean reload) {
        if (object instanceof MTCompleteModel) {
            loadModel((MTCompleteModel) object, visibleTabs, reload);
        } else if (object instanceof MTCompleteSymbol) {
            loadSymbol((MTCompleteSymbol) object, visibleTabs, reload);
        }
    }

    /**
     * The object is captured now, so a selection change before the task runs still reloads the old
     * object. The queued load always refreshes the cache, and limitResults is passed through.
     */
    public synchronized void reloadTab(final TabType type, final boolean limitResults) {
        final MTDataObject object = getCurrentObject();
        if (state != State.NONE) {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    reloadTab(object, type, true, limitResults);
                }
            });
        }
    }

    public void addObjectInfoListener(ObjectInfoListener l) {
        listeners.add(ObjectInfoListener.class, l);
    }

    public void removeObjectInfoListener(ObjectInfoListener l) {
        listeners.remove(ObjectInfoListener.class, l);
    }

    /**
     * Protected factories that subclasses can override to supply another loader; a fresh loader is
     * requested for every single tab load.
     */
    protected ObjectInfoLoader createModelLoader(MTCompleteModel model) {
        ObjectInfoLoader loader = new ObjectInfoLoader(store, model);

        return loader;
    }

    protected ObjectInfoLoader createSymbolLoader(MTCompleteSymbol symbol) {
        ObjectInfoLoader loader = new ObjectInfoLoader(store, symbol);

        return loader;
    }

    private void fireStateChanged() {
        // Listeners run on the calling thread here, unlike the info-loaded events, which are
        // posted to the Swing event queue.
        ObjectInfoEvent evt = new ObjectInfoEvent(this, 0, getCurrentObject(), state);
        for (ObjectInfoListener l : listeners.getListeners(ObjectInfoListener.class)) {
            l.stateChanged(evt);
        }
    }

    private void fireInfoModelLoaded(final MTModel model, final TabType tabType, final Object data, final int resultSize) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // state is read when this runnable runs on the event thread, not when the data was
                // loaded, so the event carries any later state change.
                ObjectInfoEvent evt = new ObjectInfoEvent(this, 1, model, state, tabType, data, resultSize);
                for (ObjectInfoListener l : listeners.getListeners(ObjectInfoListener.class)) {
                    l.infoLoaded(evt);
                }
            }

        });
    }

    private void fireInfoModelLoaded(final MTSymbol symbol, final TabType tabType, final Object data, final int resultSize) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                ObjectInfoEvent evt = new ObjectInfoEvent(this, 1, symbol, state, tabType, data, resultSize);
                for (ObjectInfoListener l : listeners.getListeners(ObjectInfoListener.class)) {
                    l.infoLoaded(evt);
                }
            }
        });
    }

    /**
     * Sets the selection and fires at once, then loads up to five tabs in a fixed order:
     * Participates, Relationships, Documents, Descriptions, Lists. Each load uses limitResults
     * true, and refreshCache equals reload.
     */
    private void loadSymbol(final MTCompleteSymbol symbol, final Collection<TabType> visibleTabs, final boolean reload) {
        currentObject = symbol;
        state = State.SYMBOL;
        fireStateChanged();
        service.execute(new Runnable() {
            @Override
            public void run() {

                // Tabs load one after another inside this single task, each firing its own event,
                // so results arrive in this fixed order whatever the order of visibleTabs.
                if (visibleTabs.contains(TabType.Participates)) {
                    reloadTab(symbol, TabType.Participates, reload, true);
                }
                if (visibleTabs.contains(TabType.Relationships)) {
                    reloadTab(symbol, TabType.Relationships, reload, true);
                }
                if (visibleTabs.contains(TabType.Documents)) {
                    reloadTab(symbol, TabType.Documents, reload, true);
                }
                if (visibleTabs.contains(TabType.Descriptions)) {
                    reloadTab(symbol, TabType.Descriptions, reload, true);
                }
                if (visibleTabs.contains(TabType.Lists)) {
                    reloadTab(symbol, TabType.Lists, reload, true);
                }
            }
        });
    }

    /**
     * Only the Documents and Descriptions tabs are loaded for a model; any other visible tab type
     * is ignored here.
     */
    private void loadModel(final MTCompleteModel model, final Collection<TabType> visibleTabs, final boolean reload) {
        currentObject = model;
        state = State.MODEL;
        fireStateChanged();
        service.execute(new Runnable() {
            @Override
            public void run() {

                if (visibleTabs.contains(TabType.Documents)) {
                    reloadTab(model, TabType.Documents, reload, true);
                }
                if (visibleTabs.contains(TabType.Descriptions)) {
                    reloadTab(model, TabType.Descriptions, reload, true);
                }
            }
        });
    }

    /**
     * Dispatches to the typed overload; the nested synchronized block on the same lock is
     * reentrant, and the closed check runs again inside it.
     */
    private void reloadTab(MTDataObject object, TabType tabType, boolean refreshCache, boolean limitResults) {
        synchronized (lock) {
            if (!closed) {
                if (object instanceof MTCompleteModel) {
                    reloadTab((MTCompleteModel) object, tabType, refreshCache, limitResults);
                } else if (object instanceof MTCompleteSymbol) {
                    reloadTab((MTCompleteSymbol) object, tabType, refreshCache, limitResults);
                }
            }
        }
    }

    /**
     * The lock is held across loadTab, so a repository close cannot proceed partway through a
     * load. getResultSize is read from the same loader after loadTab returns.
     */
    private void reloadTab(MTCompleteModel model, TabType tabType, boolean refreshCache, boolean limitResults) {
        synchronized (lock) {
            if (!closed) {
                ObjectInfoLoader loader = createModelLoader(model);
                Object data = loader.loadTab(tabType, refreshCache, limitResults);
                int resultSize = loader.getResultSize();
                fireInfoModelLoaded(model, tabType, data, resultSize);
            }
        }
    }

    /**
     * Same sequence as the model overload: a fresh loader, the load under the lock, then the
     * result posted to the event queue.
     */
    private void reloadTab(MTCompleteSymbol symbol, TabType tabType, boolean refreshCache, boolean limitResults) {
        synchronized (lock) {
            if (!closed) {
                ObjectInfoLoader loader = createSymbolLoader(symbol);
                Object data = loader.loadTab(tabType, refreshCache, limitResults);
                int resultSize = loader.getResultSize();
                fireInfoModelLoaded(symbol, tabType, data, resultSize);
            }
        }
    }
}
