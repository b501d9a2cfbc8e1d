/*
 * Builds list models of symbol matches whose rows load lazily. create picks the symbol IDs in one
 * of two ways: it filters a draft model's own symbols in memory, or it queries the store's current
 * workspace. It wraps those IDs in a SymbolListModel. Rows start as null; a background thread
 * turns requested IDs into SearchMatch objects through a shared ResultCache, then notifies list
 * listeners on the event thread. The cache holds soft references keyed by symbol ID. Symbol store
 * events keep it updated, and it is emptied when a language is added, removed or changed.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.features.Features;

public class SearchMatchListFactory {

  private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
  private final ResultCache resultCache;
  private final QueryCache queryCache;

  public SearchMatchListFactory(MTStore aStore, DrawableIconFactory aIconFactory) {
    if (aStore == null) {
      throw new IllegalArgumentException("store can not be null");
    }
    if (aIconFactory == null) {
      throw new IllegalArgumentException("drawable icon factory can not be null");
    }
    resultCache = new ResultCache(aStore, aIconFactory);
    queryCache = new QueryCache(aStore);

    // Language edits keep cached matches. The other language events drop them all, so later rows
    // are rebuilt from the store.
    aStore.addLanguageListener(new MTLanguageListener() {

      @Override
      public void languageAdded(MTLanguage aLanguage) {
        clear();
      }

      @Override
      public void languageEdited(MTLanguage aLanguage) {
      }

      @Override
      public void languageRemoved(MTLanguage aLanguage) {
        clear();
      }

      @Override
      public void languageChanged(MTLanguage aOldLanguage, MTLanguage aNewLanguage) {
        clear();
      }
    });
  }

  public ListModel create(MTCompleteModel aModel, SymbolType aType, String pattern) {
    Features f = ExtensionFramework.getService(Features.class);
    // The in-memory path is taken only for draft models when the local-repository reuse feature is
    // off. Every other case queries the store.
    if (aModel.getWorkflowState() == WorkflowState.DRAFT && !f.isReuseInLocalRepoEnabled()) {
      return new SymbolListModel(resultCache, queryCache.getFromModel(aModel, aType, pattern));
    } else {
      return new SymbolListModel(resultCache, queryCache.getFromCacheOrLoad(aType, pattern));
    }
  }

  public void clear() {
    resultCache.clear();
  }

  private static class QueryCache {

    private final MTStore store;

    public QueryCache(MTStore aStore) {
      store = aStore;
    }

    public List<Long> getFromModel(MTCompleteModel aModel, SymbolType aType, String pattern) {
      // Keeps the model's symbol order. The pattern matches case-insensitively anywhere in the
      // title, and a null or empty pattern matches every symbol of the type.
      return aModel.getSymbols().stream()
              .filter(symbol ->
                              symbol.getType().equals(aType)
              && (pattern == null ? true : symbol.getTitle().toLowerCase().contains(pattern.toLowerCase())))
              .map(symbol -> symbol.getID()).collect(Collectors.toList());
    }

    public List<Long> getFromCacheOrLoad(SymbolType aType, String pattern) {
      MTLanguage language = store.getCurrentLanguage();
      MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols();
      query = query.selectAll();
      query = query.withTypes(aType);
      // No pattern filter is added for a null or empty pattern. Results are sorted by title in the
      // current language and the default locale.
      if (pattern != null && ! pattern.isEmpty()) {
        query = query.withPattern(pattern, language, false, true);
      }
      query = query.sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault());
      return query.execute().getHeaderIterator(MTSymbolHeader.class).stream().map(MTNamedObject::getID).collect(Collectors.toList());
    }
  }

  private static class ResultCache {

    private final MTStore store;
    /**
     * Values are soft references, so the JVM may reclaim matches under memory pressure;
     * getFromCache removes such cleared entries. All access holds the ResultCache monitor, which
     * the store listeners also take.
     */
    private final Map<Long, SoftReference<SearchMatch>> cache = new HashMap<>();
    private final DrawableIconFactory iconFactory;
    private static final Dimension iconSize = new Dimension(16, 16);

    public ResultCache(MTStore aStore, DrawableIconFactory aIconFactory) {
      store = aStore;
      iconFactory = aIconFactory;

      store.getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreAdapter() {

        @Override
        public void symbolChanged(MTSymbol aSymbol, SymbolChangeEvent aEvent) {
          synchronized (ResultCache.this) {
            // Only symbols that are already cached are rebuilt. Uncached ones stay unloaded until
            // a row asks for them.
            if (cache.containsKey(aSymbol.getID())) {
              cache.remove(aSymbol.getID());
              add(aSymbol);
            }
          }
        }

        @Override
        public void symbolRemoved(MTSymbol aSymbol, MTWorkspace aWorkspace, MTRepository aLocation) {
          if (aWorkspace.equals(aStore.getCurrentWorkspace())) {
            synchronized (ResultCache.this) {
              cache.remove(aSymbol.getID());
            }
          }
        }

        // Symbols added to the current workspace are cached eagerly, which also builds their icon.
        public void symbolAdded(MTSymbol aSymbol, MTWorkspace aWorkspace, MTRepository aLocation) {
          if (aWorkspace.equals(aStore.getCurrentWorkspace())) {
            add(aSymbol);
          }
        }

      });
    }

    public synchronized void clear() {
      cache.clear();
    }

    public synchronized SearchMatch getFromCacheOrLoad(long aID) {
      SearchMatch result = getFromCache(aID);
      if (result == null) {
        // Can still return null when the store has no symbol with this ID.
        result = load(aID);
      }

      return result;
    }

    private synchronized SearchMatch getFromCache(long aID) {
      SoftReference<SearchMatch> ref = cache.get(aID);
      SearchMatch result = ref != null ? ref.get() : null;
      // drop entries whose match has been garbage collected
      if (ref != null && result == null) {
        cache.remove(aID);
      }

      return result;
    }

    private synchronized SearchMatch load(long aID) {
      MTSymbol symbol = store.getSymbolStore().findSymbol(aID);
      if (symbol != null) {
        return add(symbol);
      }

      return null;
    }

    private synchronized SearchMatch add(MTSymbol aSymbol) {
      // Icons are 16 by 16, and put replaces any existing entry for the ID.
      Icon icon = iconFactory.createDrawableIcon(aSymbol.getVariant(), iconSize);
      SearchMatch result = new SearchMatch(aSymbol, icon);
      cache.put(aSymbol.getID(), new SoftReference<>(result));
      return result;
    }

  }

  private static class SymbolListModel implements ListModel {

    private final List<Long> symbolIDs;
    private final List<SearchMatch> loadedSymbols = new ArrayList<>();
    private final Set<Integer> indexOfLoadedSymbols = new HashSet<>();
    private final List<Integer> indicesToLoad = Collections.synchronizedList(new ArrayList<>());
    private LoadThread loadingThread = null;
    private final ResultCache cache;
    private final EventListenerList listeners = new EventListenerList();

    public SymbolListModel(ResultCache aCache, List<Long> aIDs) {
      cache = aCache;
      symbolIDs = aIDs;
      // One null slot per ID lets the loader thread set rows by index; null means the row is not
      // loaded yet.
      for (int i = 0; i < aIDs.size(); i++) {
        loadedSymbols.add(null);
      }
    }

    public int getSize() {
      return symbolIDs.size();
    }

    public Object getElementAt(final int index) {
      // With no IDs at all, this returns the localized "Nothing" text instead of indexing.
      if (loadedSymbols.isEmpty()) {
        return langBundle.getString("Nothing");
      }
      SearchMatch row = loadedSymbols.get(index);
      // An unloaded row is queued once and shown as null until the loader fires a change for it. A
      // row whose symbol was not found stays null. Because it is already marked loaded, it is
      // never queued again.
      if (row == null) {
        if (!isLoadedOrLoading(index)) {
          load(index);
        }
        return null;
      }
      return row;
    }

    private boolean isLoadedOrLoading(int index) {
      // indexOfLoadedSymbols changes only under this same lock. The loader moves an index from the
      // queue into it in one locked step, so an index being processed is always in one of the two.
      synchronized (indicesToLoad) {
        if (indicesToLoad.contains(index)) {
          return true;
        }
        if (indexOfLoadedSymbols.contains(index)) {
          return true;
        }
      }
      return false;
    }

    private void load(int index) {
      synchronized (indicesToLoad) {
        indicesToLoad.add(index);
        indicesToLoad.notify();
      }

      // A new thread starts when none exists or the last one has ended, for example after a second
      // with no requests or after an exception.
      if (loadingThread == null || !loadingThread.isAlive()) {
        loadingThread = new LoadThread();
        loadingThread.start();
      }
    }

    public void addListDataListener(ListDataListener l) {
      listeners.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
      listeners.remove(ListDataListener.class, l);
    }

    private void fireAdded(int index) {
      ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index + 1);
      // Listeners hear that the row changed, so the list calls getElementAt again and now gets the
      // loaded match.
      for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
        l.contentsChanged(evt);
      }
    }

    private class LoadThread extends Thread {

      // loads requested rows in batches of at most four, most recent request first,
      // and ends after a second without requests
      @Override
      public void run() {
        try {
          for (;;) {
            List<Integer> indices = new ArrayList<>();
            synchronized (indicesToLoad) {
              if (indicesToLoad.isEmpty()) {
                indicesToLoad.wait(1000);
                if (indicesToLoad.isEmpty()) {
                  break;
                }
              }
              // Example: with [1, 2, 3, 4, 5, 6] queued, the loop takes 6, 5, 4 and 3, and
              // inserting each at the front yields [3, 4, 5, 6]. Indices already in
              // indexOfLoadedSymbols are dropped as duplicates.
              while (!indicesToLoad.isEmpty() && indices.size() < 4) {
                int index = indicesToLoad.remove(indicesToLoad.size() - 1);
                if (indexOfLoadedSymbols.add(index)) {
                  indices.add(0, index);
                }
              }
            }
            // Symbols load outside the lock, so getElementAt can queue more indices meanwhile.
            for (int index : indices) {
              loadSymbol(index);
            }
          }
        } catch (InterruptedException e) {
        } catch (Exception ex) {
          // An interrupt ends the thread quietly. Any other exception is logged and also ends it,
          // leaving queued indices for the next thread that load starts.
          Logger.getLogger(LoadThread.class.getName()).
                  log(Level.SEVERE, null, ex);
        }
      }

      private void loadSymbol(final int index) {
        long id = symbolIDs.get(index);
        SearchMatch result = cache.getFromCacheOrLoad(id);
        // The row is written on this loader thread, while the change is fired on the event thread.
        loadedSymbols.set(index, result);
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            fireAdded(index);
          }
        });
      }
    };

  }

}
