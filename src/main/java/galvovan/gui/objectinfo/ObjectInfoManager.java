/*
 * Singleton that keeps the shared ObjectInfoModel and ObjectInfoPanel in step with the
 * application: binder page open and select events, modeling selections, and store changes to
 * attribute types, repositories, languages, models and symbols. It keeps visibleTabs, the ordered
 * tab types taken from the profile, with Lists and Revision dropped unless the repository
 * configuration enables them, and passes that list to every load. The constructor runs when the
 * class is initialized and registers the store listeners and the selection service. init must be
 * called after that to build the scroll pane, attach the binder and profile listeners and compute
 * the tabs; until then getPanel returns null.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.mt.osgi.LazyModelPage;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;

/**
 * The ObjectInfoManager handles the Object Info Panel.
 * It is updated whenever the page is changed (page selection, page opening)
 * or the selection changes.
 * The updates are delegated to the {@link ObjectInfoPanel}.
 */
public class ObjectInfoManager extends ModelingModelAdapter implements BinderListener, PropertyChangeListener, SelectionListener {

  /**
   * Created eagerly, so the extension framework's store must be reachable when this class is first
   * used.
   */
  private static final ObjectInfoManager instance = new ObjectInfoManager();

  public static ObjectInfoManager instance() {
    return instance;
  }

  private final ObjectInfoModel model;
  private final List<TabType> visibleTabs = new ArrayList<TabType>();
  private final ObjectInfoPanel objectInfoPanel;
  private  JScrollPane scrollPane;
  private boolean initialized = false;

  private ObjectInfoManager() {
    // A single-thread executor runs the tasks submitted to it one at a time, in the order they
    // were submitted.
    model = new ObjectInfoModel(ExtensionFramework.getStore(), Executors.newSingleThreadExecutor());
    ExtensionFramework.registerService(SelectionListener.class.getName(), this, null);
    objectInfoPanel = new ObjectInfoPanel(model);
    // Only changes to attribute types reset the panel; additions and removals are ignored.
    ExtensionFramework.getStore().addMTAttributeTypeListener(new MTAttributeTypeListener() {

      @Override
      public void attributeTypeAdded(MTAttributeType attributeType,
          MTRepository repository) {
        // NOP
      }

      @Override
      public void attributeTypeRemoved(MTAttributeType attributeType,
          MTRepository repository) {
        // NOP
      }

      @Override
      public void attributeTypeChanged(MTAttributeType attributeType,
          MTRepository repository) {
        reset();
      }
    });
    // Both callbacks reset because reset re-reads the repository configuration that decides
    // whether Lists and Revision are shown.
    ExtensionFramework.getStore().addRepositoryStateListener(new MTRepositoryStateListener() {

      @Override
      public void repositoryOpened(MTRepositoryHeader repository,
          MTWorkspaceHeader workspace) {
        // NOP
      }

      @Override
      public void workspaceOpened(MTWorkspaceHeader workspace) {
        reset();
      }

      @Override
      public void repositoryClosing(MTRepositoryHeader repository,
          MTWorkspaceHeader workspace) {
        reset();
      }

    });
    ExtensionFramework.getStore().addLanguageListener(new MTLanguageListener() {

      @Override
      public void languageAdded(MTLanguage language) {
        reset();
      }

      @Override
      public void languageEdited(MTLanguage language) {
        // NOP
      }

      @Override
      public void languageRemoved(MTLanguage language) {
        reset();
      }

      @Override
      public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        // NOP
        
      }
    });
    // Forces a reload only while a model is displayed and the changed model has the same ID as the
    // one shown.
    ExtensionFramework.getStore().getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {

      @Override
      public void modelChanged(MTModelHeader modelHeader, ModelChangeEvent event) {
        // If the information for the model is shown, reload
        if(model.getState() == ObjectInfoModel.State.MODEL &&
            modelHeader.getID() == model.getCurrentObject().getID()) {
          model.loadDataObject(model.getCurrentObject(), visibleTabs, true);
        }

      }
    });
    ExtensionFramework.getStore().getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreAdapter() {

      @Override
      public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
        if(model.getState() == ObjectInfoModel.State.SYMBOL &&
            symbol.getID() == model.getCurrentObject().getID()) {
          model.loadDataObject(model.getCurrentObject(), visibleTabs, true);
        }
      }
    });
    // After init, the same property change also reaches propertyChange; this reset additionally
    // clears the loader cache and the model.
    ApplicationProfileDudemeister.instance().addPropertyChangeListener(evt -> {
      if(ApplicationPreference.OrderedObjectTabTypes.toString().equals(evt.getPropertyName())) {
        reset();  
      }
    });
  }

  /**
   * Call once, before getPanel. Binder and profile listeners are attached here rather than in the
   * constructor.
   */
  public void init(Dimension preferredSize) {
    objectInfoPanel.setPreferredSize(preferredSize);
    ApplicationProfileDudemeister.instance().addPropertyChangeListener(this);
    scrollPane = new JScrollPane();
    scrollPane.getViewport().setBackground(Color.WHITE);
    scrollPane.setPreferredSize(preferredSize);
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setViewportView(objectInfoPanel);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    Application.getMainFrame().getBinder().addBinderListener(this);
    reset();
    initialized = true;
  }
  
  /**
   * Rebuilds the tabs from the profile's ordered list, keeping hidden entries out. For example, a
   * profile with Lists and Revision both visible and no repository configuration yields an empty
   * list: Lists is dropped here and Revision in the private reset.
   */
  public void reset() {
    List<TabType> types = new ArrayList<>();
    for(OrderedObjectTabType tab : ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes()) {
      if(tab.isVisible()) {
        // Lists are only shown when enabled in the repository configuration
        boolean listsEnabled = RepositoryConfigurationDudemeister.instance() != null &&
            RepositoryConfigurationDudemeister.instance().isLists();
        if(tab.getType() == TabType.Lists && !listsEnabled)
          continue;
        types.add(tab.getType());
      }
    }
    reset(types, true);
  }
  
  public boolean isInitialized() {
    return initialized;
  }
  
  public JComponent getPanel() {
    return scrollPane;
  }
  
  /**
   * Returns null when the profile does not allow the panel's settings to be edited.
   */
  public SidebarSettings getSettings() {
    if(ApplicationProfileDudemeister.instance().getEditability(
        ApplicationPreference.ObjectInfoPanel)) {
      return new SidebarSettings() {
        
        @Override
        public JComponent getEditorComponent() {
          return new ObjectInfoSettings();
        }

        @Override
        public void saveSettings(JComponent editorComponent) {
          if(editorComponent instanceof ObjectInfoSettings) {
            // The current object is read before the save, so the forced reload afterwards shows
            // that same object with the new settings.
            MTDataObject obj = model.getCurrentObject();
            ((ObjectInfoSettings)editorComponent).saveSettings();
            showInfo(obj, true);
          }
        }

        @Override
        public void discardSettings(JComponent editorComponent) {
        }
      };
    }
    return null;
  }
  
  public void showInfo(MTDataObject obj) {
    showInfo(obj, false);
  }
  public void showInfo(MTDataObject obj, boolean reload) {
    if(obj != null) {
      // Objects are compared by reference; the same object is loaded again only when reload is
      // true.
      if(model.getCurrentObject() != obj || reload)
        model.loadDataObject(obj, visibleTabs, reload);
    } else {
      // A null object empties the model and shrinks the panel's preferred size to 10x10.
      model.clear();
      objectInfoPanel.setPreferredSize(new Dimension(10, 10));
    }
  }

  @Override
  public void pageClosed(BinderEvent evt) {
    if(evt.getPage() instanceof LazyModelPage) {
      LazyModelPage page = (LazyModelPage) evt.getPage();
      // The listener is detached only when the lazy page is activated, which is when its modeling
      // model is available.
      page.onActivate((modelingModel)-> modelingModel.removeModelingModelListener(this));
    }
    
  }

  @Override
  public void pageOpened(BinderEvent evt) {
    if(evt.getPage() instanceof LazyModelPage) {
      LazyModelPage page = (LazyModelPage) evt.getPage();
      page.onActivate((modelingModel)-> modelingModel.addModelingModelListener(this));
    }
    
    // A newly opened page is also shown right away, as for a page selection.
    pageEvent(evt);
  }

  @Override
  public void pageSelected(BinderEvent evt) {
    pageEvent(evt);
  }
  
  private void pageEvent(BinderEvent evt) {
    // Pages whose content is not an MTCompleteModel clear the panel.
    if(evt.getPage().getContent() instanceof MTCompleteModel)
      showInfo((MTCompleteModel)evt.getPage().getContent());
    else
      showInfo(null);
  }

  private void reset(List<TabType> newVisible, boolean clearCacheAndModel) {
    visibleTabs.clear();
    visibleTabs.addAll(newVisible);
    boolean revisionsEnabled = RepositoryConfigurationDudemeister.instance() != null &&
        RepositoryConfigurationDudemeister.instance().isRevisions();
    if(!revisionsEnabled) {
      // Revision is dropped here in every reset path, so callers do not filter it.
      visibleTabs.remove(TabType.Revision);
    }
    // The panel receives this manager's own list, which later resets clear and refill.
    objectInfoPanel.reset(visibleTabs);
    if(clearCacheAndModel) {
      ObjectInfoLoader.clearCache();
      model.clear();
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Here the tabs come from the event's new value rather than from the profile. The loader cache
    // and the model are kept.
    if(evt.getPropertyName().equals(ApplicationPreference.OrderedObjectTabTypes.toString())) {
      // The event's new value is cast unchecked to a list of OrderedObjectTabType.
      List<OrderedObjectTabType> newTypes = (List<OrderedObjectTabType>) evt.getNewValue();
      List<TabType> visible = new ArrayList<>();
      // Lists are only shown when enabled in the repository configuration
      boolean listsEnabled = RepositoryConfigurationDudemeister.instance() != null &&
          RepositoryConfigurationDudemeister.instance().isLists();
      for(OrderedObjectTabType tabTypeEntry : newTypes) {
        if(tabTypeEntry.isVisible() && (tabTypeEntry.getType() != TabType.Lists || listsEnabled))
          visible.add(tabTypeEntry.getType());
      }
      reset(visible, false);
      if(model.getState() != ObjectInfoModel.State.NONE) {
        showInfo(model.getCurrentObject()); //reload
      }
    }

  }

  @Override
  public void selectionChanged(Selection newSelection) {
    // A null selection is ignored. Exactly one selected vertex shows its symbol; zero or several
    // vertices show the selection's model. The current model is set in both cases.
    if(newSelection == null)
      return;
    Collection<MTCompleteVertex> vertices = newSelection.getVertices();
    if(vertices.size() != 1) {
      model.setCurrentModel(newSelection.getModel());
      showInfo(newSelection.getModel());
    } else {
      MTCompleteVertex vertex = vertices.iterator().next();
      model.setCurrentModel(newSelection.getModel());
      showInfo(vertex.getSymbol());
    }

  }


  @Override
  public void languageChanged(ModelingModelEvent evt) {
    refresh(evt);
  }

  /**
   * Reload the info when selected page is loaded.
   * This handles the case where the page is opened but shown
   * only when the user has selected the page.
   */
  @Override
  public void modelLoaded(ModelingModelEvent evt) {
    //If this object is still the selected page, load info 
    if(evt.getID() == 3) {
      // Nothing happens without a Binder service, or when the model is not showing a model.
      Binder binder = ExtensionFramework.getService(Binder.class);
      if(binder == null)
        return;
      if(model.getState() != ObjectInfoModel.State.MODEL)
        return;
      binder.getSelectedPage().ifPresent(page -> {
        // Only a model loaded for the currently selected page triggers the forced reload.
        if(evt.getSource().getModelData().equals(page.getContent())) {
          model.loadDataObject(evt.getSource().getModelData(), visibleTabs, true);
        }
      });
    }
  }

  private void refresh(ModelingModelEvent evt) {
    // Only events with ID 2 cause a non-forced reload, and only while a symbol is shown.
    if(evt.getID() == 2) {
      if(model.getState() == ObjectInfoModel.State.SYMBOL)
        model.loadDataObject(model.getCurrentObject(), visibleTabs, false);
    }
  }

}
