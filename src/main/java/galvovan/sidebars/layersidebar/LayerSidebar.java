/*
 * Shows the layer types of the selected model in a table and lets the user toggle their
 * visibility, rename, add, edit, remove and reorder them. A binder listener follows model pages as
 * they open, close and are selected, and attaches a per-model listener so model changes flow into
 * the shared LayerModel. Table edits flow the other way through tableChanged to every open model
 * of the same model type. Repository listeners rebuild the table when a repository closes and
 * recompute the edit permissions when a workspace opens. Removals and z-order changes are saved on
 * SwingWorkers, which show the wait cursor until done() runs on the event thread.
 */
package galvovan.sidebars.layersidebar;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.LazyModelPage;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A sidebar for manipulating the layer presentation.
 */
public class LayerSidebar extends JPanel implements Sidebar, TableModelListener,
    ListSelectionListener {

  /**
   * Localized strings for action labels, tooltips and dialogs, loaded once and shared by every
   * instance.
   */
  private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  /**
   * Opacity given to a layer type whose visibility cell holds TriBoolean.TRULSE; every other state
   * uses full opacity 1.
   */
  private static final float OPACITY = 0.3f;

  private final Features features;

  /**
   * Kept so moveUp and moveDown can reselect the moved row after layerModel has reordered it.
   */
  private final ListSelectionModel selectionModel;

  /**
   * Cached result of setIsLayersEditable, recomputed only in the constructor and when a workspace
   * opens; it gates editSelected, the add action and the buttons set by setEnabledButtons.
   */
  private boolean isLayersEditable;
  /**
   * True when the store is local and the multiple-local-repositories feature is off;
   * setIsLayersEditable then reports layers as not editable.
   */
  private boolean localAndNoMultipleRepos;
  /**
   * True when the store is remote and the same feature is off; for a draft model,
   * isNotAcceptedToRepository then blocks add, edit and remove.
   */
  private boolean remoteAndNoMultipleRepos;
  /**
   * True only while refresh rebuilds the table, so tableChanged also handles UPDATE events that
   * arrive without an active cell edit.
   */
  private boolean refreshed = false;

  private class ModelChangeListener extends ModelingModelAdapter {

    @Override
    public void modelChanged(ModelingModelEvent evt) {
      ModelingModel source = evt.getSource();
      // Event IDs 4 and 5 rebuild the rows for the model type from the model's layer types; ID 6
      // copies the model's visible set into the visibility column.
      if (evt.getID() == 4 || evt.getID() == 5) {
        layerModel.contextChanged(source.getModelType(), source.getLayerTypes());
      } else if (evt.getID() == 6) {
        // A layer type counts as visible when getVisibleLayerTypes contains an equal entry; each
        // type is checked with a linear scan.
        for (MTLayerType type : source.getLayerTypes()) {
          boolean isVisible = false;
          for (MTLayerType visibleType : source.getVisibleLayerTypes()) {
            if (visibleType.equals(type)) {
              isVisible = true;
              break;
            }
          }
          layerModel.setVisibility(type, isVisible);
        }
      }
      if (currentModel != null && currentModel.equals(source)) {
        // If the current model has changed, the table model needs to update too
        layerModel.setContext(currentModel.getModelType());
      }
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
      ModelingModel source = evt.getSource();
      // When initContext returns true, the newly loaded model takes the visible set the sidebar
      // already holds for its model type.
      if (layerModel.initContext(source.getModelType(), source.getLayerTypes())) {
        source.setVisibleLayerTypes(layerModel.getVisibleTypes(source.getModelType()));
      }
    }

  }

  /**
   * Keeps the sidebar in step with the store's repository and workspace lifecycle.
   */
  private class RepoListener implements MTRepositoryStateListener {
    @Override
    public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
      // refresh touches Swing components, so it must run on the event thread; invokeAndWait blocks
      // the caller until the reset has finished, and any failure is only logged.
      Runnable swingRunner = () -> {
        refresh(true);
      };

      if (SwingUtilities.isEventDispatchThread()) {
        swingRunner.run();
      } else {
        try {
          SwingUtilities.invokeAndWait(swingRunner);
        } catch (Exception ex) {
          Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }

    @Override
    public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
    }

    @Override
    public void workspaceOpened(MTWorkspaceHeader workspace) {
      // The two flags are set before setIsLayersEditable runs, because that method reads
      // localAndNoMultipleRepos.
      localAndNoMultipleRepos =
          ExtensionFramework.getStore().isLocal() && !features.isMultipleLocalReposEnabled();
      remoteAndNoMultipleRepos =
          ExtensionFramework.getStore().isRemote() && !features.isMultipleLocalReposEnabled();
      isLayersEditable = setIsLayersEditable();
    }
  }

  /**
   * One listener per loaded model, so pageClosed can detach the same instance that pageOpened
   * attached.
   */
  private final Map<ModelingModel, ModelChangeListener> modelListeners = new HashMap<>();

  /**
   * Model of the selected model page, or null when no model page is selected; tableChanged and
   * isNotAcceptedToRepository do nothing with the model while it is null.
   */
  private ModelingModel currentModel;
  /**
   * Replaced as a whole by refresh, so the table, the table listener and the transfer handler are
   * moved to the new instance each time.
   */
  private LayerModel layerModel;
  /**
   * Created for each new LayerModel by initTableDnD; refresh disposes of the old one first.
   */
  private LayerSidebarTransferHandler transferHandler;

  private Action renameAction;
  private LayerFeatureAction addAction;
  private LayerFeatureAction editAction;
  private LayerFeatureAction removeAction;
  private LayerFeatureAction moveUpAction;
  private LayerFeatureAction moveDownAction;
  private Action refreshAction;

  /**
   * Connects model pages in the main binder to the sidebar; onActivate hands each callback the
   * page's ModelingModel.
   */
  private final BinderAdapter binderAdapter = new BinderAdapter() {

    @Override
    public void pageClosed(BinderEvent evt) {
      // On close, the page's listener is detached. If no other open LazyModelPage has the same
      // model type (compared by identity), that type's rows are dropped from layerModel.
      if (evt.getPage() instanceof LazyModelPage) {
        LazyModelPage page = (LazyModelPage) evt.getPage();
        page.onActivate(model -> {
          model.removeModelingModelListener(null);
          if (modelListeners.get(model) != null) {
            model.removeModelingModelListener(modelListeners.get(model));
            modelListeners.remove(model);
          }

          ModelType modelType = model.getModelType();
          boolean hasOthers = false;
          Binder b = Application.getMainFrame().getBinder();
          for (Page<?> otherPage : b.findAllPages()) {
            if (page == otherPage || !(otherPage instanceof LazyModelPage)) {
              continue;
            }
            ModelType otherType = ((LazyModelPage) otherPage).getModelType();
            if (otherType == modelType) {
              hasOthers = true;
              break;
            }
          }
          if (hasOthers == false) {
            layerModel.clearType(modelType);
          }
        });
      }
    }

    @Override
    public void pageOpened(BinderEvent evt) {
      if (evt.getPage() instanceof LazyModelPage) {
        LazyModelPage page = (LazyModelPage) evt.getPage();
        page.onActivate(model -> {
          // The new model is brought in line with the sidebar: each layer type whose visibility
          // cell is TRULSE is dimmed to OPACITY. Then the model's listener is registered and
          // stored for pageClosed.
          ModelChangeListener listener = new ModelChangeListener();
          for (MTLayerType type : model.getLayerTypes()) {
            // rowForLayerType returns -1 for a type that has no row, and such types are skipped.
            int row = layerModel.rowForLayerType(type);
            if (row != -1) {
              TriBoolean bool = (TriBoolean) layerModel.getValueAt(row, 0);
              if (bool == TriBoolean.TRULSE) {
                model.setLayerTypeOpacity(type, OPACITY);
              }
            }
          }
          model.addModelingModelListener(listener);
          modelListeners.put(model, listener);
        });
      }
    }

    @Override
    public void pageSelected(BinderEvent evt) {
      // Any page that is not a model page clears the table context and disables every action.
      if (!(evt.getPage() instanceof LazyModelPage)) {
        clearInfo();
      } else if (evt.getPage() instanceof LazyModelPage) {
        LazyModelPage source = (LazyModelPage) evt.getPage();
        // The selected model becomes current and its type's rows are shown. Add follows the edit
        // permission, and a draft object in a remote store then loses add, edit and remove.
        source.onActivate(model -> {
          currentModel = model;
          addAction.setEnabled(isLayersEditable);
          refreshAction.setEnabled(true);
          layerModel.setContext(model.getModelType());
          if (isNotAcceptedToRepository()) {
            addAction.setEnabled(false);
            editAction.setEnabled(false);
            removeAction.setEnabled(false);
          }
        });
      }
    }
  };

  private JScrollPane jScrollPane1;
  private JTable table;
  private JToolBar tb;

  /**
   * Layers are editable only when the user holds MANAGE_LAYERS, the current workspace is not
   * locked, the store is not local without multiple repositories, and the edit-layers feature is
   * on. features and localAndNoMultipleRepos must be set before this runs.
   */
  private boolean setIsLayersEditable() {
    return ExtensionFramework.getStore().getCurrentUser().hasPrivileges(
        MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS)
        && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked()
        && !localAndNoMultipleRepos
        && features.isEditLayersEnabled();
  }

  /**
   * Creates new form LayerSidebar
   */
  public LayerSidebar() {
    // Order matters here. features must be fetched before the flags that read it, and
    // initComponents must create the table and toolbar before createActions adds buttons.
    // layerModel must exist before the binder listener or initTableDnD use it.
    ExtensionFramework.getStore().addRepositoryStateListener(new RepoListener());
    this.features = ExtensionFramework.getService(Features.class);
    this.localAndNoMultipleRepos =
        ExtensionFramework.getStore().isLocal() && !features.isMultipleLocalReposEnabled();
    this.remoteAndNoMultipleRepos =
        ExtensionFramework.getStore().isRemote() && !features.isMultipleLocalReposEnabled();
    this.isLayersEditable = setIsLayersEditable();
    initComponents();
    createActions();
    layerModel = new LayerModel();
    // The widths, renderers and editor below apply to the columns JTable creates for this model;
    // setModel creates new columns, so refresh repeats this setup.
    table.setModel(layerModel);
    layerModel.addTableModelListener(this);
    table.setTableHeader(null);
    table.setShowGrid(false);
    jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    // A single renderer draws both the visibility cells and the name cells.
    LayerTableCellRenderer renderer = new LayerTableCellRenderer();
    table.setDefaultRenderer(TriBoolean.class, renderer);
    table.setDefaultRenderer(Object.class, renderer);
    // Visibility cells are edited with a three-state eye checkbox that has one icon per state.
    table.setDefaultEditor(TriBoolean.class, new TriCheckboxTableEditor(
        new TriCheckbox(new HiDpiIcon(URLS.createURL("icon:t16/eye.png")),
        new HiDpiIcon(URLS.createURL("icon:t16/eye_delete.png")),
        new HiDpiIcon(URLS.createURL("icon:t16/eye_disabled.png"))), table));
    // Column 0 holds the narrow eye toggle and column 1 the layer name, which is at least 125
    // pixels wide.
    table.getColumnModel().getColumn(0).setWidth(25);
    table.getColumnModel().getColumn(0).setMaxWidth(25);
    table.getColumnModel().getColumn(1).setMinWidth(125);

    table.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        table.repaint();
      }
    });

    // Set up row selection model
    selectionModel = table.getSelectionModel();
    selectionModel.addListSelectionListener(this);
    // Several rows may be selected. When more than one is, valueChanged turns off dragging and
    // updateButtons disables the move, edit and remove actions.
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    // Enable drag and drop support
    table.setDragEnabled(true);
    // DropMode.ON makes a row the drop target rather than a gap between rows; the transfer handler
    // decides what the drop does.
    table.setDropMode(DropMode.ON);
    initTableDnD();

    // Enables double clicking to edit
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A left double-click on the name column opens the settings dialog through editSelected;
        // double-clicks on other columns do nothing here.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          int column = table.columnAtPoint(e.getPoint());
          if (column == 1) {
            editSelected();
          }
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // Popup triggers are checked on both press and release because platforms differ in which
        // event reports them.
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      private void showPopup(MouseEvent e) {
        // The popup appears only over a row. Its rename, edit and remove actions act on the
        // selected row, not necessarily on the row that was clicked.
        int row = table.rowAtPoint(e.getPoint());
        if (row != -1) {
          JPopupMenu menu = new JPopupMenu();
          menu.add(renameAction);
          menu.add(editAction);
          menu.add(removeAction);
          menu.show(table, e.getX(), e.getY());
        }
      }
    });

    table.getSelectionModel().addListSelectionListener(this);

    // The sidebar follows the main frame's pages from here on; this requires
    // Application.getMainFrame() to be non-null during construction.
    Application.getMainFrame().getBinder().addBinderListener(binderAdapter);

    setupRenameEditor();

    // Pressing in the empty area below the rows ends any edit and clears the selection.
    jScrollPane1.getViewport().addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        focusLost();
      }
    });
  }

  private void createActions() {
    // the table's own "startEditing" action takes the table as the event source, not the popup's menu item
    renameAction = new AbstractAction(langBundle.getString("Rename")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Starts editing the name in column 1 of the selected row and focuses the editor so typing
        // goes straight into it; if editCellAt refuses, for example with no selection, nothing
        // happens.
        if (table.editCellAt(table.getSelectedRow(), 1)) {
          table.getEditorComponent().requestFocusInWindow();
        }
      }
    };
    // renameAction is a plain AbstractAction, so its enabled state is fixed here from the feature
    // instead of being checked on each call.
    renameAction.setEnabled(features.isEditLayersEnabled());

    // Each LayerFeatureAction runs its method reference and stays disabled whenever the
    // edit-layers feature is off.
    addAction = new LayerFeatureAction(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")),
        this::addLayer, features);
    addAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("LayerSidebar.new"));

    editAction = new LayerFeatureAction(new HiDpiIcon(URLS.createURL("icon:t24/pencil.png")),
        this::editSelected, features);
    editAction.putValue(Action.NAME, langBundle.getString("LayerSidebar.edit"));
    editAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("LayerSidebar.edit"));
    // Ctrl+D and Delete work while any component inside the sidebar has focus.
    getActionMap().put("edit", editAction);
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK), "edit");

    removeAction = new LayerFeatureAction(new HiDpiIcon(URLS.createURL("icon:t24/trash.png")), () -> {
      Window parent = SwingUtilities.getWindowAncestor(LayerSidebar.this);
      // The name is added to the prompt only for a real layer row. For a layer titled Roads, the
      // message is followed by a space and Roads in quotes. With no selection or the last row
      // selected, the message ends with just the question mark.
      String layerName = "";
      int row = table.getSelectedRow();
      if (row != -1 && row != table.getRowCount() - 1) {
        MTLayerType layer = (MTLayerType) table.getValueAt(row, 1);
        layerName = " \"" + layer.getTitle() + "\"";
      }
      int result = RemoveDialog.showDialog(parent,
          langBundle.getString("LayerSidebar.removeSingleTitle"), langBundle
              .getString("LayerSidebar.removeSingleMessage") + layerName + "?", false);
      // Only result 1 from RemoveDialog goes on to removeLayer, which checks the selection again.
      if (result == 1) {
        removeLayer();
      }
    }, features);
    removeAction.putValue(Action.NAME, langBundle.getString("LayerSidebar.remove"));
    removeAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("LayerSidebar.remove"));
    getActionMap().put("remove", removeAction);
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");

    moveUpAction = new LayerFeatureAction(new HiDpiIcon(URLS.createURL("icon:t24/arrow_up.png")),
        this::moveUp, features);
    moveUpAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("LayerSidebar.moveUp"));

    moveDownAction = new LayerFeatureAction(new HiDpiIcon(URLS.createURL("icon:t24/arrow_down.png")),
        this::moveDown, features);
    moveDownAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("LayerSidebar.moveDown"));

    // Passing false keeps the current model and reloads the rows from every open model page.
    refreshAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {
      @Override
      public void actionPerformed(ActionEvent e) {
        refresh(false);
      }
    };
    refreshAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("LayerSidebar.refresh"));

    // tb is created as a UIToolBar in initComponents, so the cast holds. The editing buttons are
    // added only when the feature is on; otherwise the toolbar shows only refresh.
    UIToolBar toolBar = (UIToolBar) tb;
    toolBar.addLeft(refreshAction);
    if (features.isEditLayersEnabled()) {
      toolBar.addLeft(addAction);
      toolBar.addLeft(editAction);
      toolBar.addLeft(removeAction);
      toolBar.addSpaceLeft();
      toolBar.addLeft(moveUpAction);
      toolBar.addLeft(moveDownAction);
    }
  }

  /**
   * Drops the current model, the selection and the table context, then disables every action
   * including refresh.
   */
  private void clearInfo() {
    this.currentModel = null;
    table.clearSelection();
    layerModel.setContext(null);
    setEnabledButtons(false);
  }

  /**
   * Rebuilds the table from a new LayerModel. With resetForNewRepository true, the current model
   * is dropped. Otherwise every open model page fills the new model again, shows all its layer
   * types at opacity 1.0, and the current model type is shown again. Renderer, column widths,
   * rename editor and drag support are applied again because setModel creates new columns.
   */
  private void refresh(boolean resetForNewRepository) {
    refreshed = true;
    // The old model is emptied and unhooked so that its later events no longer reach tableChanged.
    layerModel.clear();
    layerModel.removeTableModelListener(this);
    layerModel = new LayerModel();
    layerModel.addTableModelListener(this);
    transferHandler.dispose();

    if (resetForNewRepository) {
      currentModel = null;
    } else if (Application.getMainFrame() != null) {
      Binder binder = Application.getMainFrame().getBinder();
      for (Page<?> page : binder.findAllPages()) {
        if (page instanceof LazyModelPage lazyPage) {
          lazyPage.onActivate(modelingModel -> {
            // Each page's model fills in its type's rows; all of its layer types then become
            // visible at full opacity, which discards earlier visibility choices.
            layerModel.initContext(modelingModel.getModelType(), modelingModel.getLayerTypes());
            List<MTLayerType> layerTypes = modelingModel.getLayerTypes();
            modelingModel.setVisibleLayerTypes(layerTypes);

            for (MTLayerType layerType : layerTypes) {
              modelingModel.setLayerTypeOpacity(layerType, 1.0f);
            }
          });
        }
      }
      // A refresh without reset keeps currentModel, so the rows of its type are shown again.
      if (currentModel != null) {
        layerModel.setContext(currentModel.getModelType());
      }
    }

    table.setModel(layerModel);
    table.setDefaultRenderer(Object.class, new LayerTableCellRenderer());
    table.getColumnModel().getColumn(0).setWidth(20);
    table.getColumnModel().getColumn(0).setMaxWidth(20);
    table.getColumnModel().getColumn(1).setMinWidth(125);
    table.setSize(table.getSize());

    setupRenameEditor();
    initTableDnD();
    refreshed = false;
  }

  @Override
  public String getID() {
    return "se.pelrabex.layer.sidebar";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("[Layers]");
  }

  @Override
  public Icon getIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t32/layers.png"));
  }

  @Override
  public Icon getMediumIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t24/layers.png"));
  }

  @Override
  public Icon getSmallIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t16/layers.png"));
  }

  @Override
  public SidebarSettings getSettings() {
    return null;
  }

  @Override
  public JComponent getContent() {
    return this;
  }

  @Override
  public void dispose() {
  }

  /**
   * An active edit is stopped rather than cancelled, so a typed name is committed before the
   * selection is cleared.
   */
  @Override
  public void focusLost() {
    if (table.isEditing()) {
      table.getCellEditor().stopCellEditing();
    }
    table.clearSelection();
  }

  @Override
  public void tableChanged(TableModelEvent e) {
    // Only UPDATE events count, and only while a cell is being edited or refresh is running.
    // Updates that arrive otherwise, such as those made by ModelChangeListener outside an edit,
    // are ignored. Nothing happens without a main frame or a current model.
    if (Application.getMainFrame() == null || currentModel == null) {
      return;
    }

    if (e.getType() == TableModelEvent.UPDATE && (table.isEditing() || refreshed)) {
      int col = e.getColumn();
      int row = e.getFirstRow();
      ModelType currentType = currentModel.getModelType();

      // For column 0, every open model of the current type first receives the whole visible set
      // for that type. Then the changed row's opacity follows its state: TRULSE gives 0.3, any
      // other state gives 1.
      if (col == 0) {
        // Visibility changed
        List<MTLayerType> visibleTypes = layerModel.getVisibleTypes(currentType);
        for (LazyModelPage page : findOpenModelsByType(currentType)) {
          page.onActivate(model -> {
            model.setVisibleLayerTypes(visibleTypes);
          });
        }

        // Column 2 of the layer model holds the MTLayerType; the instanceof checks skip rows that
        // hold other values there.
        if (layerModel.getValueAt(row, col) instanceof TriBoolean
            && layerModel.getValueAt(row, 2) instanceof MTLayerType) {
          TriBoolean bool = (TriBoolean) layerModel.getValueAt(row, col);
          MTLayerType layerType = (MTLayerType) layerModel.getValueAt(row, 2);
          float opacity = 1;
          if (bool == TriBoolean.TRULSE) {
            opacity = OPACITY;
          }
          final float finalOpacity = opacity;
          for (LazyModelPage page : findOpenModelsByType(currentType)) {
            page.onActivate(model -> {
              model.setLayerTypeOpacity(layerType, finalOpacity);
            });
          }
        }
      }
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // The buttons are updated once the selection settles; dragging is allowed only while zero or
    // one row is selected.
    if (!e.getValueIsAdjusting()) {
      updateButtons();
    }
    table.setDragEnabled(table.getSelectedRowCount() <= 1);
  }

  /**
   * Example with three layers plus the last row, so rowCount 4. With no selection, or with row 3
   * selected, only add and refresh can be on. Row 0 enables all but move up, and row 2 all but
   * move down. Several selected rows disable move, edit and remove. A draft object in a remote
   * store then loses add, edit and remove.
   */
  private void updateButtons() {
    int row = table.getSelectedRow();
    if (row == -1) {
      setEnabledButtons(false);
      if (currentModel != null) {
        addAction.setEnabled(this.isLayersEditable);
        refreshAction.setEnabled(true);
      }
      return;
    }

    /**
     * When the last row is selected, adding a layer should be possible.
     */
    if (row == table.getRowCount() - 1) {
      setEnabledButtons(false);
      addAction.setEnabled(this.isLayersEditable);
      refreshAction.setEnabled(true);
      return;
    }

    if (table.getSelectedRowCount() <= 1) {
      setEnabledButtons(true);
    } else {
      moveDownAction.setEnabled(false);
      moveUpAction.setEnabled(false);
      removeAction.setEnabled(false);
      editAction.setEnabled(false);
    }

    if (row == table.getRowCount() - 2) {
      moveDownAction.setEnabled(false);
    }
    if (row == 0) {
      moveUpAction.setEnabled(false);
    }

    if (isNotAcceptedToRepository()) {
      addAction.setEnabled(false);
      editAction.setEnabled(false);
      removeAction.setEnabled(false);
    }
  }

  private void editSelected() {
    // Editing stops here unless layers are editable, even when the double-click or the edit action
    // would otherwise allow it.
    if (!this.isLayersEditable) {
      return;
    }

    MTLayerType type = null;
    int index = table.getSelectedRow();
    // With no selection (index -1) or the last row selected, the dialog is skipped and type stays
    // null, so no model is reloaded.
    if (index >= 0 && index != table.getRowCount() - 1) {
      type =
          LayerSettingsDialog.showDialog(Application.getMainFrame(),
              layerModel.layerTypeAtRow(index), currentModel, ExtensionFramework.getStore());
    }

    // If the layer type was changed, the layer type must be updated for all open models
    if (type != null) {
      for (LazyModelPage page : findOpenModelsByType(currentModel.getModelType())) {
        page.onActivate(model -> {
          model.reload();
        });
      }
    }
  }

  /**
   * Refresh follows the argument alone, while the other five actions also need isLayersEditable,
   * and the draft check runs last so it overrides both. For example, enabled true with editable
   * false turns on only refresh.
   */
  private void setEnabledButtons(boolean enabled) {
    boolean refreshEnabled = enabled;
    enabled = enabled && this.isLayersEditable;
    addAction.setEnabled(enabled);
    editAction.setEnabled(enabled);
    removeAction.setEnabled(enabled);
    moveDownAction.setEnabled(enabled);
    moveUpAction.setEnabled(enabled);
    refreshAction.setEnabled(refreshEnabled);
    if (isNotAcceptedToRepository()) {
      addAction.setEnabled(false);
      editAction.setEnabled(false);
      removeAction.setEnabled(false);
    }
  }

  /**
   * Column 1 holds an MTLayerTypeHeader, so the editor hands its title to the text field instead
   * of the object. Editing is allowed only while the edit-layers feature is on.
   */
  private void setupRenameEditor() {
    UICellEditor editor = new UICellEditor(table, new JTextField()) {
      @Override
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
          int row, int column) {
        if (value instanceof MTLayerTypeHeader) {
          value = ((MTLayerTypeHeader) value).getTitle();
        }
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
      }

      @Override
      public boolean isCellEditable(EventObject anEvent) {
        return features.isEditLayersEnabled();
      }
    };
    table.getColumnModel().getColumn(1).setCellEditor(editor);
  }

  /**
   * Deletes one layer type off the event thread. done() runs on the event thread and rethrows any
   * failure through get(). It removes the type from every open model of the current model type,
   * rebuilds the rows, and always hides the wait cursor shown by removeLayer.
   */
  private class RemoveWorker extends SwingWorker<Void, Void> {

    private final MTLayerType layerType;

    public RemoveWorker(MTLayerType type) {
      this.layerType = type;
    }

    @Override
    protected Void doInBackground() {
      layerType.remove();
      return null;
    }

    @Override
    protected void done() {
      try {
        this.get();
        for(Page<?> page : Application.getMainFrame().getBinder().findAllPages()) {
          if(page instanceof LazyModelPage) {
            LazyModelPage lazyModelPage = (LazyModelPage) page;
            // currentModel is read when done() runs, so the current model at completion, not at
            // start, decides which models lose the layer type.
            ModelType removedFrom = currentModel.getModelType();
            lazyModelPage.onActivate(target -> {
              if(target.getModelType().equals(removedFrom)) {
                target.removeLayerType(layerType);
              }
            });
          }
        }
        layerModel.contextChanged(currentModel.getModelType(), currentModel.getLayerTypes());
      } catch (InterruptedException ex) {
        Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
      } catch (ExecutionException ex) {
        handleExecutionException(ex);
      } finally {
        Application.hideWaitCursor();
      }
    }

  }

  /**
   * Saves two layer types whose z-orders switchLayerTypeZOrders has already set in memory; save
   * failures reach the user through handleExecutionException.
   */
  private class SwitchZOrderWorker extends SwingWorker<Void, Void> {

    private final MTLayerType first;
    private final MTLayerType second;

    public SwitchZOrderWorker(MTLayerType first, MTLayerType second) {
      this.first = first;
      this.second = second;
    }

    @Override
    protected Void doInBackground() throws Exception {
      first.save();
      second.save();
      return null;
    }

    @Override
    protected void done() {
      try {
        this.get();
      } catch (InterruptedException ex) {
        Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
      } catch (ExecutionException ex) {
        handleExecutionException(ex);
      } finally {
        Application.hideWaitCursor();
      }
    }

  }

  private void handleExecutionException(ExecutionException ex) {
    // An access failure shows a missing-privilege dialog and is logged; any other cause goes to
    // the shared exception dialog.
    if (ex.getCause() instanceof MTAccessException) {
      JOptionPane.showMessageDialog(this,
          langBundle.getString("You_don't_have_the_privileges_needed_to_perform_this_action."),
          langBundle.getString("Missing_privilege"), JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
    } else {
      ExceptionHandler.show(ex);
    }
  }

  /**
   * Helper method for retrieving all open model pages with a certain model type. Will return an
   * empty collection if the main frame is null.
   *
   * @param type The model type which should be found.
   */
  private Collection<LazyModelPage> findOpenModelsByType(ModelType type) {
    List<LazyModelPage> result = new ArrayList<>();
    if (Application.getMainFrame() == null) {
      return result;
    }
    Binder binder = Application.getMainFrame().getBinder();
    // Pages are matched by equals on the model type; non-model pages and pages of other types are
    // skipped.
    for(Page<?> page : binder.findAllPages()) {
      if(page instanceof LazyModelPage) {
        LazyModelPage lazyPage = (LazyModelPage) page;
        ModelType otherPageType = lazyPage.getModelType();
        if (type.equals(otherPageType)) {
          result.add(lazyPage);
        }
      }
    }
    return result;
  }

  private void addLayer() {
    // The settings dialog is opened with no layer type, which creates a new one. When it returns a
    // type, every open model of the current model type is reloaded and then given the new type.
    MTLayerType type =
        LayerSettingsDialog.showDialog(Application.getMainFrame(), null, currentModel,
            ExtensionFramework.getStore());
    if(type != null) {
      for(Page<?> p : Application.getMainFrame().getBinder().findAllPages()) {
        if(p instanceof LazyModelPage) {
          ((LazyModelPage) p).onActivate(target -> {
            if(target.getModelType().equals(currentModel.getModelType())) {
              target.reload();
              target.addLayerType(type);
            }
          });
        }
      }
    }
  }

  private void removeLayer() {
    // Nothing happens when no row or the last row is selected; otherwise column 1 supplies the
    // MTLayerType handed to a RemoveWorker.
    int row = table.getSelectedRow();
    if (row != -1 && row != table.getRowCount() - 1) {
      MTLayerType layer = (MTLayerType) table.getValueAt(row, 1);
      SwingWorker<Void, Void> remover = new RemoveWorker(layer);
      Application.displayWaitCursor();
      remover.execute();
    }
  }

  private void moveUp() {
    // Only a single selected layer moves, and from must lie between 1 and rowCount - 2. Each row
    // moved by moveRow gets z-order rowCount - 2 - row: with rowCount 5, row 0 gets 3 and row 3
    // gets 0, so the top row has the highest z-order. The moved row is then selected again.
    if (table.getSelectedRowCount() != 1) {
      return;
    }
    int from = table.getSelectedRow();
    if (from <= 0 || from >= table.getRowCount() - 1) {
      return;
    }

    List<MTLayerType> changedTypes = layerModel.moveRow(from, from - 1);
    Integer[] zorders = new Integer[changedTypes.size()];
    for (int i = 0; i < changedTypes.size(); i++) {
      zorders[i] = layerModel.getRowCount() - 1 - layerModel.rowForLayerType(changedTypes.get(i)) - 1;
    }
    switchLayerTypeZOrders(changedTypes, zorders);

    selectionModel.setSelectionInterval(from - 1, from - 1);
  }

  private void moveDown() {
    // Works like moveUp in the other direction. from must be below rowCount - 2, so with rowCount
    // 5 only rows 0 to 2 can move down, which keeps layers above the last row.
    if (table.getSelectedRowCount() != 1) {
      return;
    }
    int from = table.getSelectedRow();
    if (from >= table.getRowCount() - 2) {
      return;
    }

    List<MTLayerType> changedTypes = layerModel.moveRow(from, from + 1);
    Integer[] zorders = new Integer[changedTypes.size()];
    for (int i = 0; i < changedTypes.size(); i++) {
      zorders[i] = layerModel.getRowCount() - 1 - layerModel.rowForLayerType(changedTypes.get(i)) - 1;
    }
    switchLayerTypeZOrders(changedTypes, zorders);

    selectionModel.setSelectionInterval(from + 1, from + 1);
  }

  void switchLayerTypeZOrders(List<MTLayerType> changedTypes, Integer[] zOrders) {
    // Applies the new z-orders to every open model of the current type, then to the layer type
    // objects themselves. The first two entries are saved on a worker, so changedTypes must hold
    // at least two types and zOrders one value per type.
    Collection<LazyModelPage> pages = findOpenModelsByType(currentModel.getModelType());
    for (LazyModelPage page : pages) {
      page.onActivate(model -> {
        for (int j = 1; j < changedTypes.size(); j++) {
          model.setLayerZOrder(changedTypes, Arrays.asList(zOrders));
        }
      });
    }
    for (int i = 0; i < zOrders.length; i++) {
      changedTypes.get(i).setZOrder(zOrders[i]);
    }

    SwingWorker<Void, Void> worker = new SwitchZOrderWorker(changedTypes.get(0), changedTypes.get(1));
    Application.displayWaitCursor();
    worker.execute();
  }

  private void initComponents() {

    // The toolbar sits on top at a fixed height of 42, and the table fills the remaining height;
    // both stretch to the full width between the container gaps.
    jScrollPane1 = new JScrollPane();
    table = new JTable();
    tb = new UIToolBar(SwingConstants.HORIZONTAL);

    jScrollPane1.setBorder(null);

    table.setModel(new DefaultTableModel(new Object[][] { { null, null, null, null },
      { null, null, null, null }, { null, null, null, null }, { null, null, null,
    null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
    jScrollPane1.setViewportView(table);

    tb.setFloatable(false);
    tb.setRollover(true);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(
        GroupLayout.Alignment.LEADING).addGroup(
            layout.createSequentialGroup().addContainerGap().addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                    jScrollPane1, GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE).addComponent(
                        tb, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
    layout.setVerticalGroup(layout.createParallelGroup(
        GroupLayout.Alignment.LEADING).addGroup(
            layout.createSequentialGroup().addComponent(tb, GroupLayout.PREFERRED_SIZE, 42,
                GroupLayout.PREFERRED_SIZE).addPreferredGap(
                    LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1,
                        GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE).addContainerGap()));
  }

  private void initTableDnD() {
    // The handler is given the current layerModel, so it must be created again whenever refresh
    // replaces the model.
    transferHandler = new LayerSidebarTransferHandler(table, this, this.layerModel);
    table.setTransferHandler(transferHandler);
  }

  /**
   * @return <tt>true</tt> if the current object belongs to a remote repository and
   * {@link Features#isMultipleLocalReposEnabled()} is off. Draft objects cannot be edited and <tt>true</tt>
   * will be returned if the current object is a draft object within the conditions above
   * @see WorkflowState#DRAFT
   */
  private boolean isNotAcceptedToRepository() {
    // Without a current model the result is false, so the draft overrides elsewhere do not apply.
    return currentModel != null && remoteAndNoMultipleRepos && currentModel.getModelData()
        .getWorkflowState() == WorkflowState.DRAFT;
  }

  /**
   * An action that has an enabled state dependent on a feature.
   */
  private static class LayerFeatureAction extends AbstractAction {

    private final Runnable runnable;
    private final Features features;

    public LayerFeatureAction(Icon icon, Runnable runnable, Features features) {
      super("", icon);
      this.runnable = runnable;
      this.features = features;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runnable.run();
    }

    @Override
    public boolean isEnabled() {
      // Checked on each call, so turning the feature off disables the action even after
      // setEnabled(true); the stored flag only matters while the feature is on.
      if(!features.isEditLayersEnabled()) {
        return false;
      }
      return super.isEnabled();
    }
  }
}
