/*
 * Shows repositories and their folders in a sortable tree-table backed by a RepositorySourceModel.
 * A CardLayout switches between that table and extra views that subclasses supply. Clicks, keys,
 * type-ahead and drag-and-drop change the table selection, which is kept as a Selection snapshot.
 * The create, rename, remove, move and open operations read that snapshot and delegate to the
 * model. Slow steps such as loading templates and creating folders or repositories run in
 * SwingWorkers, and done() shows the outcome on the event thread. Opening a repository passes two
 * callbacks to the model's openRepositoryConnection, and these set singleWorkspace and then start
 * the workspace or the workspace editor.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositorySourceModel.CreateFolderResult;
import galvovan.repository.manager.RepositorySourceModel.CreateRepositoryResult;
import galvovan.repository.manager.RepositorySourceModel.FolderNode;
import galvovan.repository.manager.RepositorySourceModel.RepositoryFolder;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;
import galvovan.revision.gui.WorkspaceEditor;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.PluginFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.features.Features;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

/**
 * Subclasses provide the title, the popup menu, the template flags and the extra card views. The
 * panel listens to its own tree-table so that every selection change replaces the Selection
 * snapshot.
 */
public abstract class RepositorySourceView extends JPanel implements TreeSelectionListener {

  private final ResourceBundle langBundle;

  private final RepositorySourceModel model;

  private final RepositoryActions actions;

  private final JXTreeTable treeTable;

  private final CardLayout cards;

  private final JPanel cardContainer;

  private final Features features;

  protected final UIButtonBarContainer bc = new UIButtonBarContainer(true, false);

  /**
   * Name of the card currently shown, either "tree" or a card name returned by createViews.
   */
  private String currentView;

  /**
   * Set true by activate and false by passivate.
   */
  private boolean active;

  /**
   * Never null: it starts as an empty Selection and each tree selection event replaces it with a
   * new one.
   */
  private Selection selection;

  /**
   * Name of a repository to select and open after the next tree structure change. openOnActivate
   * clears it after one attempt, whether or not the repository is found.
   */
  protected String openOnActivate;

  /**
   * When true, the next tree structure change opens the new-repository flow once.
   */
  protected boolean createOnActivate;

  /**
   * Time of the last accepted openRepository call, used for the five-second guard. It starts at
   * EPOCH so the first request always passes, and editWorkspaces resets it to EPOCH to let an
   * immediate reopen through.
   */
  private java.time.Instant lastOpenedRepository = java.time.Instant.EPOCH;

  private UIToolBar currentToolbar;

  /**
   * Type-ahead buffer. Characters typed less than 1000 ms apart are appended, and a longer pause
   * starts a new buffer.
   */
  private String findString = "";

  private long lastFind = 0;

  /**
   * Per-column fallback width used when the table is not inside a viewport, so three columns give
   * 675 pixels.
   */
  public static final int FIXED_COLUMN_WIDTH = 225;

  /**
   * Sort-direction indicators for the header, scaled to 16x16 pixels with smooth scaling.
   */
  public static final ImageIcon ARROW_UP = new ImageIcon(
          new HiDpiIcon(URLS.createURL("icon:t16/arrow_up.png")).getImage().getScaledInstance(16, 16,
                  java.awt.Image.SCALE_SMOOTH));

  public static final ImageIcon ARROW_DOWN = new ImageIcon(
          new HiDpiIcon(URLS.createURL("icon:t16/arrow_down.png")).getImage().getScaledInstance(16, 16,
                  java.awt.Image.SCALE_SMOOTH));

  /**
   * Set by the open callbacks to true when the opened repository has exactly one active workspace,
   * then passed to Application.startupWorkspace.
   */
  private boolean singleWorkspace;

  abstract String getTitle();

  /**
   * Called with the current Selection when a popup trigger occurs on the table. A null menu or a
   * menu with no components shows nothing.
   */
  abstract JPopupMenu getPopupMenu(Selection selection);

  /**
   * Passed to NewRepositoryDialog to decide whether template choices are offered.
   */
  abstract boolean isTemplatesEnabled();

  /**
   * Besides being passed to the dialog, this gates whether the dialog's template checkbox is
   * honoured when a repository is created.
   */
  abstract boolean canCreateTemplate();

  /**
   * Builds the whole component. updateToolbar runs before the table exists and calls the
   * overridable createToolBar, so a subclass override runs before that subclass's own field
   * initialisers have executed.
   */
  public RepositorySourceView(RepositorySourceModel model, RepositoryActions actions) {
    langBundle = Babel.getInstance().getLanguageBundle();
    this.model = model;
    this.actions = actions;
    // An empty selection keeps getSelection non-null before the first tree selection event.
    this.selection = new Selection(new ArrayList<>(), new ArrayList<>());
    this.features = ExtensionFramework.getService(Features.class);
    setLayout(new java.awt.BorderLayout());
    updateToolbar();
    
    treeTable = new JXTreeTable(model) {

      @Override
      protected void paintComponent(java.awt.Graphics g) {
        super.paintComponent(g);
        // While the model is disconnected, a grey message is drawn over the empty table. It is
        // centred horizontally in the visible area, with its baseline at half the height: a
        // 600-pixel-wide view and a 200-pixel string put the text at x = 200.
        if (!RepositorySourceView.this.getModel().isConnected()) {
          java.awt.Font oldFont = g.getFont();
          java.awt.Color oldColor = g.getColor();
          java.awt.Font font = new JLabel().getFont();
          java.awt.Rectangle bounds = this.getVisibleRect();
          String s = langBundle.getString("galvovan.repository.viewer.notConnectedToServer");
          java.awt.FontMetrics fm = g.getFontMetrics();
          int stringWidth = fm.stringWidth(s);
          java.awt.Point location = new java.awt.Point((bounds.width - stringWidth) / 2, bounds.height / 2);
          g.setFont(font);
          g.setColor(java.awt.Color.GRAY);
          g.drawString(s, location.x, location.y);
          // Restores the font and colour so the later painting of the table is unaffected.
          g.setFont(oldFont);
          g.setColor(oldColor);
        }
      }
      
    };
    treeTable.setOpaque(false);
    treeTable.setTreeCellRenderer(new RepositoryTreeRenderer());
    // The root folder row only makes sense when folders are shown and there is a connection.
    // treeStructureChanged applies the same rule again.
    treeTable.setRootVisible(getModel().isShowFolders() && getModel().isConnected());
    treeTable.setShowsRootHandles(true);
    treeTable.setShowGrid(false, false);
    treeTable.getTableHeader().setReorderingAllowed(false);
    // With single selection, valueChanged collects at most one folder or one repository, so the
    // isSingle checks in Selection normally match any non-empty selection.
    treeTable.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    treeTable.addTreeSelectionListener(this);
    treeTable.setDragEnabled(true);
    treeTable.setTransferHandler(new RepositoryTransferHandler());
    treeTable.setEditingColumn(0);
    treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    // Columns come from the model, which receives the column model. Turning off auto-creation
    // stops the table from rebuilding columns, and losing their widths, on structure changes.
    treeTable.setAutoCreateColumnsFromModel(false);
    model.setTableColumnModel(treeTable.getColumnModel());
    treeTable.setRowHeight(30);
    final TableCellRenderer defaultRenderer = new UITableCellRenderer() {
      @Override
      public void updateRendererComponent(JLabel label, Object value) {
        label.setFont(label.getFont().deriveFont(14f));
      }
    };
    treeTable.setDefaultRenderer(Object.class, defaultRenderer);
    treeTable.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        // Example: "a" then "b" typed within a second searches for "ab". If more than 1000 ms pass
        // before "b", the buffer restarts and the search is for "b".
        long now = System.currentTimeMillis();
        if (now - lastFind > 1000) {
          findString = "";
        }
        findString += e.getKeyChar();
        lastFind = System.currentTimeMillis();
        RepositoryNode node = model.findRepository(findString, false);
        // When no repository matches, the selection is left unchanged.
        if (node != null) {
          treeTable.scrollPathToVisible(node.getPath());
          treeTable.getTreeSelectionModel().setSelectionPath(node.getPath());
        }
      }
    });
    JTableHeader header = treeTable.getTableHeader();
    header.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        final int column = treeTable.getColumnModel().getColumnIndexAtX(e.getX());
        if (column >= 0) {
          final int currentColumn = getModel().getSortColumn();
          // Clicking the current sort column flips its direction, and clicking another column
          // starts it ascending. Trace: the sort is on column 2 ascending; clicking column 2 gives
          // false || !true = false, so descending; clicking column 1 gives true.
          boolean ascending = column != currentColumn || !getModel().isSortAscending();
          getModel().sortByColumn(column, ascending);
          // The header is repainted so the arrow icon moves to the new sort column.
          treeTable.getTableHeader().repaint();
        }
      }
    });
    // Wraps the look-and-feel header renderer and adds only the arrow icon. The icon is cleared on
    // other columns because the returned label can still carry the icon set by the previous call.
    final TableCellRenderer defaultHeaderCellRenderer = header.getDefaultRenderer();
    header.setDefaultRenderer(new TableCellRenderer() {
      public Component getTableCellRendererComponent(final JTable table, final Object value,
              final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        final Component defaultColComp = defaultHeaderCellRenderer.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
        if (defaultColComp instanceof JLabel label) {
          if (column == getModel().getSortColumn()) {
            label.setIcon(getModel().isSortAscending() ? ARROW_UP : ARROW_DOWN);
            // Puts the text to the left of the arrow.
            label.setHorizontalTextPosition(SwingConstants.LEFT);
          } else {
            label.setIcon(null);
          }
        }
        return defaultColComp;
      }
    });
    final JScrollPane sp = new JScrollPane();
    sp.setViewportView(treeTable);
    sp.getViewport().setBackground(java.awt.Color.WHITE);
    sp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));

    // Column widths are recomputed whenever an ancestor resizes. While the table's preferred width
    // fits in the scroll pane, the last column stretches to fill it; once it does not fit,
    // auto-resize is switched off so the horizontal scrollbar takes over.
    treeTable.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
      @Override
      public void ancestorResized(HierarchyEvent e) {
        model.setConstantColumnWidths(getAvailableWidth());
        if (treeTable.getPreferredSize().width < sp.getWidth()) {
          treeTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        } else {
          treeTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        }
      }
    });
    cardContainer = new JPanel();
    cardContainer.setLayout(cards = new CardLayout());
    // The scroll pane holding the table is the "tree" card, and setCurrentView uses that same
    // name.
    cardContainer.add(sp, "tree");

    // Each map key is the component and each value is its card name, so they are swapped when
    // added as CardLayout constraints.
    createViews()
            .forEach((key, value) -> cardContainer.add(value, key));

    add(cardContainer, java.awt.BorderLayout.CENTER);
    addMouseListener();
    addKeyListener();
    getModel().addTreeModelListener(new TreeModelListener() {
      @Override
      public void treeNodesChanged(TreeModelEvent tme) {
      }

      @Override
      public void treeNodesInserted(TreeModelEvent tme) {
      }

      @Override
      public void treeNodesRemoved(TreeModelEvent tme) {
      }

      // Only structure changes need work here: widths, root visibility and focus are refreshed.
      // The pending create and open requests run later from the event queue, after this event has
      // been handled. The create request runs before the open request.
      @Override
      public void treeStructureChanged(TreeModelEvent tme) {
        model.setConstantColumnWidths(getAvailableWidth());
        treeTable.setRootVisible(getModel().isShowFolders() && getModel().isConnected());
        treeTable.requestFocusInWindow();
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            createOnActivate();
            openOnActivate();
          }
        });

      }
    });
    // Rows that are not hovered get a white background and hovered rows get the hover colour. Both
    // highlighters use the same selection colours, so a selected row looks the same either way.
    treeTable.addHighlighter(new ColorHighlighter(new org.jdesktop.swingx.decorator.HighlightPredicate() {
      public boolean isHighlighted(final java.awt.Component cmpnt, final org.jdesktop.swingx.decorator.ComponentAdapter ca) {
        return !UITableCellRenderer.isHover(treeTable, ca.row);
      }
    }, java.awt.Color.WHITE, UIColorScheme.PELRABEX_TEXT_COLOR, UIColorScheme.TABLE_SELECTION_BACKGROUND,
            UIColorScheme.TABLE_SELECTION_FOREGROUND));
    treeTable.addHighlighter(new ColorHighlighter(new org.jdesktop.swingx.decorator.HighlightPredicate() {
      public boolean isHighlighted(final java.awt.Component cmpnt, final org.jdesktop.swingx.decorator.ComponentAdapter ca) {
        return UITableCellRenderer.isHover(treeTable, ca.row);
      }
    }, UIColorScheme.PELRABEX_ITEM_HOVER, UIColorScheme.PELRABEX_TEXT_COLOR,
            UIColorScheme.TABLE_SELECTION_BACKGROUND, UIColorScheme.TABLE_SELECTION_FOREGROUND));
    
    // The "dashboard" card has to come from createViews. CardLayout.show does nothing for a name
    // that has no card.
    if (features.isRemoteReposEnabled()) {
      setCurrentView("tree");
    } else {
      setCurrentView("dashboard");
    }
  }

  /**
   * Gives the viewport width when the table is inside one, and otherwise the fixed width
   * multiplied by the column count.
   */
  private int getAvailableWidth() {
    if (treeTable.getParent() instanceof JViewport) {
      return ((JViewport) treeTable.getParent()).getWidth();
    } else {
      return FIXED_COLUMN_WIDTH * treeTable.getModel().getColumnCount();
    }
  }

  void setOpenOnActivate(String openOnActivate) {
    this.openOnActivate = openOnActivate;
  }

  final String getCurrentView() {
    return currentView;
  }

  /**
   * Records the name and switches the card in one step so getCurrentView always matches what is
   * shown.
   */
  void setCurrentView(String view) {
    this.currentView = view;
    this.cards.show(cardContainer, view);
  }
  
  
  abstract Map<JComponent, String> createViews();

  public void setCreateOnActivate(boolean createOnActivate) {
    this.createOnActivate = createOnActivate;
  }

  void debugSQL() {
  }

  /**
   * The pending name is cleared before anything else, so a repository that cannot be found is not
   * looked for again. The parent path is expanded so the repository has a row. Selecting that row
   * fires valueChanged, which updates the Selection that openRepository reads.
   */
  void openOnActivate() {
    if (openOnActivate != null) {
      RepositoryNode repoNode = getModel().findRepository(openOnActivate, true);
      openOnActivate = null;
      if (repoNode != null) {
        treeTable.expandPath(repoNode.getPath().getParentPath());
        int row = treeTable.getRowForPath(repoNode.getPath());
        // A row of -1 means the path is still not visible, and then nothing is opened.
        if (row != -1) {
          treeTable.getSelectionModel().setSelectionInterval(row, row);
          openRepository();
        }
      }
    }
  }

  void createOnActivate() {
    if (createOnActivate) {
      // The flag is cleared before createRepository so that a structure change fired while
      // creating does not start a second creation.
      createOnActivate = false;
      createRepository();
    }
  }

  /**
   * Rebuilds the Selection from the selected rows and sorts nodes into folders and repositories,
   * ignoring any other kind of node. Selection does not override equals, so each new instance
   * always fires the "selection" property change.
   */
  public void valueChanged(TreeSelectionEvent e) {
    List<FolderNode> folders = new ArrayList<>();
    List<RepositoryNode> repositories = new ArrayList<>();
    for (int row : treeTable.getSelectedRows()) {
      Object node = treeTable.getPathForRow(row).getLastPathComponent();
      if (node instanceof FolderNode) {
        folders.add((FolderNode) node);
      } else if (node instanceof RepositoryNode) {
        repositories.add((RepositoryNode) node);
      }
    }
    Selection oldSelection = selection;
    selection = new Selection(folders, repositories);
    firePropertyChange("selection", oldSelection, selection);
  }

  /**
   * Returns null while the panel is not in a window, and the cast requires that window to be a
   * JFrame.
   */
  JFrame getParentFrame() {
    return (JFrame) SwingUtilities.getWindowAncestor(this);
  }

  boolean isActive() {
    return active;
  }

  void activate() {
    this.active = true;
    // The toolbar is rebuilt so it reflects the state at activation.
    updateToolbar();
    treeTable.requestFocusInWindow();
  }

  void updateToolbar() {
    if (currentToolbar != null) {
      remove(currentToolbar);
    }
    // The old toolbar is removed first because BorderLayout.NORTH holds one component. revalidate
    // and repaint are needed after changing children of a panel that is already shown.
    add(currentToolbar = createToolBar(), java.awt.BorderLayout.NORTH);
    revalidate();
    repaint();
  }

  void passivate() {
    // Disables every action known to RepositoryActions for this view.
    for (RepositoryActions.ActionID id : RepositoryActions.ActionID.values()) {
      getActions().getAction(id).setEnabled(false);
    }
    active = false;
  }

  void dispose() {
    getModel().dispose();
  }

  RepositorySourceModel getModel() {
    return model;
  }

  RepositoryActions getActions() {
    return actions;
  }

  ResourceBundle getLangBundle() {
    return langBundle;
  }

  Selection getSelection() {
    return selection;
  }

  void reload() {
    model.reload();
  }
  
  void reloadDashboard() {
    model.reloadDashboard();
  }

  /**
   * Does nothing unless the model allows folders. The root row is shown or hidden together with
   * the model's flag, so the two stay in step.
   */
  void toggleFolderView() {
    if (getModel().isFoldersEnabled()) {
      boolean showFolders = !getModel().isShowFolders();
      treeTable.setRootVisible(showFolders);
      getModel().setShowFolders(showFolders);
    }
  }

  UIToolBar createToolBar() {
    UIToolBar bar = new UIToolBar(JToolBar.HORIZONTAL);
    // The width of 1 is a placeholder: in BorderLayout.NORTH only the preferred height of 40
    // matters, and the width stretches to the panel.
    bar.setPreferredSize(new Dimension(1, 40));
    return bar;
  }

  void createRepository() {
    // Example: a demo licence with a limit of 3 and 3 existing repositories shows the limit
    // message and stops before any loading.
    if (features.isDemoLicense()
            && getModel().getRepositoryCount() >= features.getRepositoryLimits()) {
      JOptionPane.showMessageDialog(null,
              String.format(langBundle.getString("RepositorySourceView.demo_license.message"),
                      features.getRepositoryLimits()),
              langBundle.getString("RepositorySourceView.demo_license.title"),
              JOptionPane.ERROR_MESSAGE);
      return;
    }
    // A new repository goes into the selected folder when exactly one folder is selected, and
    // otherwise into the root.
    FolderNode parent = getSelection().isSingleFolder() ? getSelection().getFolders().get(0)
            : getModel().getRootNode();
    // The shell is marked busy while templates and configurations load off the event thread.
    // done() clears the flag before reading the result.
    Application.getShell().ifPresent(shell -> shell.setBusy(true));
    new SwingWorker<CreateRepository, Void>() {
      @Override
      protected CreateRepository doInBackground() throws Exception {
        CreateRepository cr = new CreateRepository();
        cr.templates = new HashMap<>();
        // Each template header is mapped to its language headers so the dialog can offer
        // per-template languages.
        getModel().loadTemplates().stream().forEach(template -> cr.templates.put(template, template.findLanguageHeaders()));
        cr.configurations = getModel().loadConfigurations();
        return cr;
      }
      @Override
      protected void done() {
        try {
          Application.getShell().ifPresent(shell -> shell.setBusy(false));
          CreateRepository cr = get();
          createRepository(parent, cr.configurations, cr.templates);
        } catch (InterruptedException | ExecutionException ex) {
          // A loading failure is rethrown on the event thread, and the dialog is not shown.
          throw new RuntimeException(ex);
        }
      }
    }.execute();
  }
    
    /**
     * Holder that carries both loaded collections from doInBackground to done().
     */
    private class CreateRepository {
    Map<MTRepositoryHeader, Collection<MTLanguageHeader>> templates;
    Map<String, String> configurations;
  }

  /**
   * Uses the same parent rule as createRepository. Nothing happens if there is no root or the
   * model has folders disabled, and an empty or cancelled name ends the flow before any work
   * starts.
   */
  void createFolder() {
    FolderNode parent = getSelection().isSingleFolder() ? getSelection().getFolders().get(0)
            : getModel().getRootNode();
    if (parent != null && getModel().isFoldersEnabled()) {
      String name = UIInputDialog.showInputDialog(getParentFrame(), langBundle.getString("New_Folder"),
              langBundle.getString("New_Folder"), false);
      if (name == null || name.isEmpty()) {
        return;
      }
      new SwingWorker<CreateFolderResult, Void>() {
        @Override
        protected CreateFolderResult doInBackground() throws Exception {
          // The name is checked in the worker. A name ending in "." gets the period message, and
          // any other rejected name gets the illegal-characters message.
          if (!FileUtil.isAllowedFileName(name)) {
            CreateFolderResult.Message message = name.endsWith(".")
                    ? CreateFolderResult.Message.ENDS_WITH_PERIOD
                    : CreateFolderResult.Message.ILLEGAL_CHARACTERS;
            return new CreateFolderResult(null, message);
          } else {
            return getModel().createFolder(parent, name);
          }
        }

        @Override
        protected void done() {
          try {
            CreateFolderResult result = get();
            switch (result.getMessage()) {
              case EXISTING_FOLDER:
                JOptionPane.showMessageDialog(getParentFrame(),
                        langBundle.getString("A_folder_with_that_name_already_exists"),
                        langBundle.getString("galvovan.repository.viewer.couldNotCreateFolder"),
                        JOptionPane.INFORMATION_MESSAGE);
                break;
              case EXISTING_REPOSITORY:
                JOptionPane.showMessageDialog(getParentFrame(),
                        langBundle.getString("You_cannot_create_a_folder_with_the_same_name_as_a_repository"),
                        langBundle.getString("galvovan.repository.viewer.couldNotCreateFolder"),
                        JOptionPane.INFORMATION_MESSAGE);
                break;
              case ILLEGAL_CHARACTERS:
                JOptionPane.showMessageDialog(getParentFrame(),
                        langBundle.getString("galvovan.repository.viewer.repositoryFolderWithIllegalCharacters"),
                        langBundle.getString("galvovan.repository.viewer.couldNotCreateFolder"),
                        JOptionPane.INFORMATION_MESSAGE);
                break;
              case ENDS_WITH_PERIOD:
                JOptionPane.showMessageDialog(getParentFrame(),
                        langBundle.getString("galvovan.repository.viewer.repositoryFolderCantEndWithPeriod"),
                        langBundle.getString("galvovan.repository.viewer.couldNotCreateFolder"),
                        JOptionPane.INFORMATION_MESSAGE);
                break;
              // On success the parent is expanded so the new folder is visible.
              case OK:
                treeTable.expandPath(parent.getPath());
                break;
            }
          } catch (Exception ex) {
            // Unexpected failures, including a null result message, are only logged.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
          }
        }
      }.execute();
    }
  }

  /**
   * Opens a connection and returns a future. It completes with the current shell when
   * startupWorkspace completes with true, with null when startup yields false or the connection
   * has no workspace ID (the workspace editor is then shown), and exceptionally when any step
   * fails. Unlike openRepository, it has no five-second guard and does not check the selection.
   */
  CompletableFuture<Shell> openRepositoryAsync(final MTRepositoryConnection connection) {
    CompletableFuture<Shell> result = new CompletableFuture<>();
    // Bridges the workspace start-up outcome into result; it stays incomplete if the connection
    // never reaches the second callback.
    CompletableFuture<Boolean> f = new CompletableFuture<>();
    try {
      openRepositoryConnection(
              connection,
              () -> {
                try {
                  MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
                  currentRepository.createDefaultDescriptionType();
                  singleWorkspace = currentRepository
                          .findWorkspaceHeaders()
                          .stream()
                          .filter(MTWorkspaceHeader::isActive)
                          .count() == 1;
                } catch (MTAccessException ex1) {
                  // Completed through invokeLater, so a failure inside this callback reaches
                  // result on the event thread.
                  SwingUtilities.invokeLater(() -> result.completeExceptionally(ex1));
                }
              },
              () -> {
                try {
                  if (connection.getWorkspaceID() != null) {
                    CompletableFuture<Boolean> g = Application.startupWorkspace(false, singleWorkspace);
                    g.whenComplete((bool, err) -> {
                      // A null outcome is treated as failure and its error is passed on.
                      if (bool == null) {
                        f.completeExceptionally(err);
                      } else {
                        f.complete(bool);
                      }
                    });
                  } else {
                    // No workspace is selected yet, so the outcome is false, which completes
                    // result with null, and the user picks a workspace in the editor.
                    f.complete(false);
                    editWorkspaces();
                  }
                } catch (Exception ex1) {
                  result.completeExceptionally(ex1);
                }
              });
    } catch (Exception ex) {
      result.completeExceptionally(ex);
    }
    
    // true gives the shell, false gives null, and a missing outcome gives the error.
    f.whenComplete((bool, err) -> {
      if (bool != null && bool) {
        result.complete(Application.getShell().get());
      } else if (bool == null) {
        result.completeExceptionally(err);
      } else {
        result.complete(null);
      }
    });
    return result;
  }

  void openRepository() {
    // Duration.getSeconds truncates. With the last open at t = 0, a request at 4.9 s counts as 4
    // and is ignored, while one at 6 s proceeds.
    if (java.time.Duration.between(lastOpenedRepository, java.time.Instant.now()).getSeconds() < 5) {
      // Ignore repeated open requests within five seconds
      Logger.getLogger(RepositorySourceView.class.getName()).log(
              Level.WARNING, "Tried to open a repository to quickly, ignoring");
      return;
    }
    // The timestamp is updated before the selection check, so even a request that opens nothing
    // starts a new five-second window.
    lastOpenedRepository = java.time.Instant.now();
    // Only a single repository whose status is "ONLINE" is opened.
    if (getSelection().isSingleRepository() && getSelection().isOnline()) {
      MTRepositoryConnection repository = getSelection().getRepositories().get(0).getRepository();
      openRepositoryConnection(
              repository,
              () -> {
                MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
                currentRepository.createDefaultDescriptionType();
                // Counts the repository's active workspaces. Exactly one sets singleWorkspace,
                // which is handed to startupWorkspace in the next callback.
                singleWorkspace = currentRepository
                        .findWorkspaceHeaders()
                        .stream()
                        .filter(MTWorkspaceHeader::isActive)
                        .count() == 1;
              },
              () -> {
                if (repository.getWorkspaceID() != null) {
                  // The plugin framework for this repository is started before the workspace
                  // starts up.
                  new PluginFramework(getModel().getStore(), repository.getRepositoryID()).start();
                  Application.startupWorkspace(false, singleWorkspace);
                } else {
                  // With no workspace chosen, the editor lets the user pick one, and then
                  // openRepository runs again.
                  editWorkspaces();
                }
              });
    }
  }

  void setTemplate(boolean template) {
  }

  void removeRepositories() {
    if (getSelection().isRepositories()) {
      // The message names only the first selected repository, but every selected repository is
      // passed to removeRepositories. Removal proceeds only when the dialog returns 1.
      int result = RemoveDialog
              .showDialog(this,
                      langBundle.getString("galvovan.repository.viewer.deleteRepositoryTitle"),
                      langBundle.getString("galvovan.repository.viewer.removeRepositoryMessage")
                      + " \"" + getSelection().getRepositories().get(0).getRepository().getName() + "\"?", false);
      if (result == 1) {
        getModel().removeRepositories(getSelection().getRepositories());
      }
    }
  }

  void removeFolder() {
    if (getSelection().isSingleFolder()) {
      FolderNode folderNode = getSelection().getFolders().get(0);
      // A folder that still contains repositories is refused with a message, and the model is not
      // called.
      if (folderNode.hasRepositories()) {
        JOptionPane.showMessageDialog(getParentFrame(),
                langBundle.getString("The_folder_cannot_be_removed_while_it_contains_repositories."),
                langBundle.getString("Cannot_remove_folder"),
                JOptionPane.INFORMATION_MESSAGE);
        return;
      } else {
        getModel().removeFolder(folderNode);
      }
    }
  }

  void renameRepository() {
    if (getSelection().isSingleRepository()) {
      RepositoryNode repoNode = getSelection().getRepositories().get(0);
      String name = UIInputDialog.showInputDialog(getParentFrame(), langBundle.getString("galvovan.repository.viewer.renameRepository"), repoNode.getRepository().getName(), false);
      // null means the dialog was cancelled.
      if (name == null) {
        return;
      }
      // Leading and trailing spaces are trimmed before validation and before the duplicate and
      // unchanged-name checks.
      name = name.trim();
      if (!FileUtil.isAllowedFileName(name)) {
        String message = name.endsWith(".") ? langBundle.getString("galvovan.repository.viewer.repositoryNameCantEndWithPeriod")
                : langBundle.getString("galvovan.repository.viewer.repositoryWithIllegalCharacters");
        JOptionPane.showMessageDialog(getParentFrame(), message,
                langBundle.getString("galvovan.repository.viewer.couldNotCreateRepository"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }

      // An empty or unchanged name is silently ignored.
      if (name != null && name.length() > 0 && !name.equals(repoNode.getRepository().getName())) {
        // The new name must not clash with any repository or folder among the parent's children,
        // because siblings of both kinds share one name space.
        if (repoNode.getParent().hasRepository(name) || repoNode.getParent().hasFolder(name)) {
          JOptionPane.showMessageDialog(null,
                  langBundle.getString("galvovan.repository.viewer.duplicateRepository"),
                  langBundle.getString("galvovan.repository.viewer.couldNotRenameRepository"),
                  JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        getModel().renameRepository(repoNode, name);
      }
    }
  }

  void renameFolder() {
    if (getSelection().isSingleFolder()) {
      FolderNode folderNode = getSelection().getFolders().get(0);
      // Unlike renameRepository, the folder name is validated and compared without trimming.
      String name = UIInputDialog.showInputDialog(getParentFrame(), 
              langBundle.getString("Rename_Folder"), folderNode.getFolder().getName(), false);
      if (name == null) {
        return;
      }
      if (!FileUtil.isAllowedFileName(name)) {
        String message = name.endsWith(".") ? langBundle.getString("galvovan.repository.viewer.repositoryFolderCantEndWithPeriod")
                : langBundle.getString("galvovan.repository.viewer.repositoryFolderWithIllegalCharacters");
        JOptionPane.showMessageDialog(getParentFrame(), message,
                langBundle.getString("galvovan.repository.viewer.couldNotCreateFolder"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }

      if (name != null && !name.isEmpty() && !name.equals(folderNode.getFolder().getName())) {
        // The duplicate message reuses the repository texts, and the check treats folder and
        // repository siblings alike.
        if (folderNode.getParent().hasRepository(name) || folderNode.getParent().hasFolder(name)) {
          JOptionPane.showMessageDialog(null,
                  langBundle.getString("galvovan.repository.viewer.duplicateRepository"),
                  langBundle.getString("galvovan.repository.viewer.couldNotRenameRepository"),
                  JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        getModel().renameFolder(folderNode, name);
      }
    }
  }

  /**
   * Opens the selected repository's connection with no first callback, then shows the workspace
   * editor on the store's current repository. getResult is read right after setVisible.
   */
  void editWorkspaces() {
    if (getSelection().isSingleRepository()) {
      MTRepositoryConnection repository = getSelection().getRepositories().get(0).getRepository();
      MTStore store = ExtensionFramework.getStore();
      openRepositoryConnection(
              repository,
              null,
              new Runnable() {
                @Override
                public void run() {
                  WorkspaceEditor editor = new WorkspaceEditor(getParentFrame(), true, store.getCurrentRepository());
                  editor.setLocationRelativeTo(getParentFrame());
                  editor.setVisible(true);
                  // Result 1 stores the chosen workspace on the connection and clears the
                  // five-second guard, so openRepository proceeds at once and now finds a
                  // workspace ID.
                  if (editor.getResult() == 1) {
                    repository.setWorkspaceID(editor.getOpenedWorkspace().getID());
                    lastOpenedRepository = java.time.Instant.EPOCH;
                    openRepository();
                  } else {
                    // Any other result closes the connection off the event thread, and a failure
                    // to close is rethrown from done().
                    new SwingWorker<Void, Void>() {
                      @Override
                      protected Void doInBackground() throws Exception {
                        repository.close();
                        return null;
                      }

                      @Override
                      protected void done() {
                        try {
                          get();
                        } catch (Exception ex) {
                          throw new RuntimeException(ex);
                        }
                      }
                    }.execute();
                  }
                }
              });
    }
  }

  void backupRepositories() {
    
  }
  
  void restoreRepositories() {
    
  }

  void restoreDemoRepository() {
    
  }
  
  void copyRepositoryId() {
    if (getSelection().isSingleRepository()) {
      // Copies the selected repository's UUID to the system clipboard with no ownership callback,
      // then posts an INFO notification.
      String repositoryUUID = getSelection().getRepositories().get(0).getRepository().getRepositoryUUID();
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(repositoryUUID), null);

      model.getShell().addNotification(
              ShellNotification.newShellNotification(
                      ShellNotification.Category.INFO,
                      langBundle.getString("RepositorySourceView.repository.copyId"),
                      "",
                      false,
                      8000));
    }
  }
  
  private void createRepository(FolderNode parent, Map<String, String> configurations, Map<MTRepositoryHeader, Collection<MTLanguageHeader>> templates) {
    // parent::hasRepository lets the dialog check names against the chosen parent folder's
    // existing repositories.
    NewRepositoryDialog dialog = new NewRepositoryDialog(parent::hasRepository, getParentFrame(), true, isTemplatesEnabled(), canCreateTemplate());
    dialog.setAvaliableCustomConfigurations(configurations);
    dialog.setAvaliableTemplates(templates);
    dialog.setLocationRelativeTo(getParentFrame());
    dialog.pack();
    dialog.setVisible(true);
    createRepository(parent, dialog);
  }

    /**
     * Reads the dialog only when it was confirmed. An empty name aborts. When importing from an
     * export file, the user must also pick a file, and cancelling that aborts too. The worker's
     * done() calls this again with the same dialog after a recoverable error.
     */
    private void createRepository(FolderNode parent, NewRepositoryDialog dialog) {
        if (dialog.isOK()) {
            String name = dialog.getRepositoryName();
            String configurationUUID = dialog.getConfigurationUUID();
            boolean autoImport = dialog.isCreateFromExportFile();
            // The template flag from the dialog is ignored unless this view can create templates.
            boolean template = canCreateTemplate() ? dialog.isTemplate() : false;
            boolean fromTemplate = dialog.isCreateFromTemplate();
            long templateId = dialog.getTemplateId();
            long defaultLanguageId = dialog.getDefaultLanguageId();
            Collection<Long> languages = dialog.getTemplateLanguagesIds();
            AutoImporter autoImporter = new AutoImporter(getModel().getProgress());
            if (name != null && name.length() > 0
                    && (!autoImport || autoImporter.selectExportFile(this))) {
                new CreateRepositoryWorker(
                        parent,
                        name,
                        template,
                        configurationUUID,
                        autoImport,
                        autoImporter,
                        fromTemplate,
                        templateId,
                        languages,
                        defaultLanguageId,
                        dialog).execute();
            }
        }
    }

  private void addMouseListener() {
    treeTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a left double-click on a row opens, and only when that row holds a repository. The
        // row is selected first so openRepository sees it in the Selection.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          int row = treeTable.rowAtPoint(e.getPoint());
          if (row != -1) {
            treeTable.getSelectionModel().setSelectionInterval(row, row);
            Object value = treeTable.getPathForRow(row).getLastPathComponent();
            if (value instanceof RepositoryNode) {
              openRepository();
            }
          }
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
        treeTable.requestFocusInWindow();
        // The popup trigger is checked on both press and release because platforms report it on
        // different events.
        checkPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        checkPopup(e);
      }

      private void checkPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          int row = treeTable.rowAtPoint(e.getPoint());
          if (row != -1) {
            // Right-clicking an unselected row selects it first. Right-clicking an
            // already-selected row keeps the selection. Right-clicking outside any row clears the
            // selection, so the menu is built for an empty Selection.
            if (!treeTable.getSelectionModel().isSelectedIndex(row)) {
              treeTable.getSelectionModel().setSelectionInterval(row, row);
            }
          } else {
            treeTable.getSelectionModel().clearSelection();
          }
          JPopupMenu menu = getPopupMenu(getSelection());
          if (menu != null && menu.getComponentCount() > 0) {
            menu.show(treeTable, e.getX(), e.getY());
          }
        }
      }
    });
  }

  /**
   * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these bindings fire while focus is on the table or
   * any component inside it.
   */
  private void addKeyListener() {
    /* ENTER */
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "open");
    treeTable.getActionMap().put("open", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (getSelection().isSingleRepository()) {
          openRepository();
        }
      }
    });
    /* CTRL + SHIFT + F12 */
    ks = KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "sqldebugger");
    treeTable.getActionMap().put("sqldebugger", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (getSelection().isSingleRepository()) {
          debugSQL();
        }
      }
    });
    /* F2 */
    ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "rename");
    // F2 renames whichever single item is selected, and does nothing when the selection is empty.
    treeTable.getActionMap().put("rename", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (getSelection().isSingleRepository()) {
          renameRepository();
        } else if (getSelection().isSingleFolder()) {
          renameFolder();
        }
      }
    });

  }

  /**
   * Both callbacks go to the model unchanged. editWorkspaces passes null for the first one.
   */
  private void openRepositoryConnection(
          final MTRepositoryConnection rep,
          final Runnable onOk,
          final Runnable onOkEDT) {
    getModel().openRepositoryConnection(rep, onOk, onOkEDT);
  }

  /**
   * Snapshot of the table selection. It stores the lists it is given, and valueChanged always
   * gives it fresh lists. The predicates treat mixed folder-and-repository selections as neither
   * kind, so an empty or mixed selection makes isRepositories and isFolders both false.
   */
  static class Selection {

    private final List<FolderNode> folders;

    private final List<RepositoryNode> repositories;

    public Selection(List<FolderNode> folders, List<RepositoryNode> repositories) {
      this.folders = folders;
      this.repositories = repositories;
    }

    public List<FolderNode> getFolders() {
      return folders;
    }

    public List<RepositoryNode> getRepositories() {
      return repositories;
    }

    /**
     * True only for exactly one repository whose status is the string "ONLINE", so a "CLONING" or
     * "QUEUED" repository cannot be opened.
     */
    public boolean isOnline() {
      return isSingleRepository()
              && repositories.stream().allMatch(
              repositoryNode -> repositoryNode.getRepository().getStatus().equals("ONLINE"));
    }

    public boolean isEmpty() {
      return folders.isEmpty() && repositories.isEmpty();
    }

    public boolean isSingleRepository() {
      return folders.isEmpty() && repositories.size() == 1;
    }

    public boolean isRepositories() {
      return folders.isEmpty() && !repositories.isEmpty();
    }

    public boolean isSingleFolder() {
      return repositories.isEmpty() && folders.size() == 1;
    }

    public boolean isFolders() {
      return repositories.isEmpty() && !folders.isEmpty();
    }

  }

  /**
   * Chooses the icon and text for tree cells. The icons are loaded once per renderer instance.
   */
  private class RepositoryTreeRenderer extends UITreeCellRenderer {

    private javax.swing.Icon folderIcon;

    private javax.swing.Icon repositoryIcon;

    private javax.swing.Icon templateIcon;

    private javax.swing.Icon oldRepositoryIcon;

    private javax.swing.Icon cloningRepositoryIcon;

    private javax.swing.Icon queuedRepositoryIcon;

    private javax.swing.Icon failedRepositoryIcon;

    public RepositoryTreeRenderer() {
      try {
        folderIcon = new HiDpiIcon(new URL("icon:t24/folder.png"));
        repositoryIcon = new HiDpiIcon(new URL("icon:t24/object_cube.png"));
        templateIcon = new HiDpiIcon(new URL("icon:t24/objects_exchange.png"));
        // The old-version, cloning, queued and failed icons are all disabled-looking variants.
        oldRepositoryIcon = PelrabexLookAndFeel.createDisabledIcon(repositoryIcon);
        cloningRepositoryIcon = PelrabexLookAndFeel.createDisabledIcon(new HiDpiIcon(
                new URL("icon:t24/object_cube_progress.png")));
        queuedRepositoryIcon = PelrabexLookAndFeel.createDisabledIcon(new HiDpiIcon(
                new URL("icon:t24/object_cube_clock.png")));
        failedRepositoryIcon = PelrabexLookAndFeel.createDisabledIcon(new HiDpiIcon(new URL(
                "icon:t24/object_cube_error.png")));
      } catch (MalformedURLException e) {
      }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // Copies the table's hover-row property onto the inner JTree so the base renderer can see
      // which row is hovered.
      tree.putClientProperty("hoverRow", treeTable.getClientProperty("hoverRow"));
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      setFont(getFont().deriveFont(14f));
      if (value instanceof FolderNode) {
        RepositoryFolder folder = ((FolderNode) value).getFolder();
        if (folder.isRoot()) {
          setText(langBundle.getString("RepositoryTreeView.repositories"));
        } else {
          setText(folder.getName());
        }
        setIcon(folderIcon);
      } else if (value instanceof RepositoryNode) {
        MTRepositoryConnection repository = ((RepositoryNode) value).getRepository();
        // Precedence runs from an outdated version, then template, then status. An old template
        // shows the old-repository icon. A status outside the four listed ones leaves whatever
        // icon the base renderer set.
        if (!repository.isCurrentVersion()) {
          setIcon(oldRepositoryIcon);
        } else if (repository.isTemplate()) {
          setIcon(templateIcon);
        } else {
          switch (repository.getStatus()) {
            case "ONLINE":
              setIcon(repositoryIcon);
              break;
            case "CLONING":
              setIcon(cloningRepositoryIcon);
              setTextNonSelectionColor(java.awt.Color.GRAY);
              break;
            case "QUEUED":
              setIcon(queuedRepositoryIcon);
              setTextNonSelectionColor(java.awt.Color.GRAY);
              break;
            case "FAILED":
              setIcon(failedRepositoryIcon);
              setTextNonSelectionColor(java.awt.Color.GRAY);
              break;
          }
        }
        // Example: a cloning repository "Sales" at 0.42 progress shows "Sales  (42%)". The pattern
        // "#00%" keeps at least two digits, so 0.05 shows "05%".
        if ("CLONING".equals(repository.getStatus()) && repository.getProgress().isPresent()) {
          DecimalFormat percentFormat = new DecimalFormat("#00%");
          setText(String.format("%s  (%s)", repository.getName(), percentFormat.format(repository
                  .getProgress().get())));
        } else {
          setText(repository.getName());
        }
      }
      return this;
    }

  }

  /**
   * Creates one repository off the event thread and reports the result in done(). The steps are:
   * resolve the configuration XML, take any export data embedded in it as an import, validate the
   * name, strip the embedded data, create the repository, then start the import on success.
   */
  private class CreateRepositoryWorker extends SwingWorker<CreateRepositoryResult, Void> {

    private final FolderNode parent;

    private final String name;

    private final boolean template;

    private boolean email;

    private final String configurationUUID;

    private final AutoImporter autoImporter;

    private final boolean fromTemplate;

    private final long templateId;

    private final Collection<Long> languageIds;

    private final long defualtLanguageId;

    private final NewRepositoryDialog dialog;

    /**
     * Not final: it becomes true when the configuration carries embedded export data.
     */
    private boolean autoImport;

    public CreateRepositoryWorker(FolderNode parent, String name, boolean template,
            String configurationUUID, boolean autoImport, AutoImporter autoImporter, boolean fromTemplate, long templateId, Collection<Long> languageIds, long defaultLanguageId, NewRepositoryDialog dialog) {
      this.parent = parent;
      this.name = name;
      this.template = template;
      this.configurationUUID = configurationUUID;
      this.autoImport = autoImport;
      this.autoImporter = autoImporter;
      this.fromTemplate = fromTemplate;
      this.templateId = templateId;
      this.languageIds = languageIds;
      this.defualtLanguageId = defaultLanguageId;
      this.dialog = dialog;
    }

    @Override
    protected CreateRepositoryResult doInBackground() throws Exception {
      String configXML = null;
      AutoImporter.ValidationResult result;
      try {
        // The configuration comes from the export file when importing, from the chosen
        // configuration UUID for a normal repository, and stays null when creating from a
        // template.
        if (autoImport) {
          getModel().getProgress().showProgress(langBundle.getString("galvovan.repository.viewer.validatingExportFile"), -1);
          result = autoImporter.validateExportFile();
          // NEWER_VERSION and ERROR end the work early with a message. Any other validation result
          // goes on to read the configuration from the export file.
          switch (result) {
            case NEWER_VERSION:
              return new CreateRepositoryResult(null, CreateRepositoryResult.Message.INCOMPATIBLE_VERSION);
            case ERROR:
              return new CreateRepositoryResult(null, CreateRepositoryResult.Message.ERROR_IMPORT_FILE);
            default:
              configXML = autoImporter.getConfiguration();
          }
        } else if (!fromTemplate) {
          configXML = getModel().loadConfigurationContent(configurationUUID);
        }
        // A configuration may carry embedded export data, which is then imported
        if (!autoImport && configXML != null) {
          // The XML is parsed from its UTF-8 bytes.
          IRepositoryConfiguration conf = RepositoryConfigurationFactory.loadWritableConfiguration(new ByteArrayInputStream(configXML.getBytes("UTF-8")));
          byte[] exportData = conf.getExportData();
          if (exportData != null) {
            File exportDataFile = File.createTempFile("exportData", ".bmt");
            FileUtil.write(exportData, exportDataFile);
            result = autoImporter.setExportFile(exportDataFile, configXML);
            if (result != AutoImporter.ValidationResult.OK) {
              return new CreateRepositoryResult(null, CreateRepositoryResult.Message.UNKNOWN_ERROR);
            }
            autoImporter.setCreateLanguages(conf.isCreateLanguagesFromExportData());
            autoImport = true;
          }
        }
        getModel().getProgress().showProgress(langBundle.getString("galvovan.repository.viewer.creatingRepository"), -1);
        // Names are validated here, after the export steps, with the same period and
        // illegal-character rule as folders.
        if (!FileUtil.isAllowedFileName(name)) {
          CreateRepositoryResult.Message message = name.endsWith(".")
                  ? CreateRepositoryResult.Message.ENDS_WITH_PERIOD
                  : CreateRepositoryResult.Message.ILLEGAL_CHARACTERS;
          return new CreateRepositoryResult(null, message);
        } else {
          // Strip embedded export data from the configuration
          if (configXML != null) {
            // The pattern is greedy and DOTALL, so it removes everything from the first
            // "<exportdata" to the last "</exportdata>", across lines. Example:
            // "<a/><exportdata>x</exportdata><b/>" becomes "<a/><b/>".
            configXML = Pattern.compile("<exportdata.*</exportdata>", Pattern.DOTALL).matcher(configXML).replaceAll("");
          }
          CreateRepositoryResult result2;
          if (fromTemplate) {
            result2 = getModel().createRepository(parent, name, templateId, languageIds, defualtLanguageId);
            this.email = getModel().getStore().getServer().isMailEnabled();
          } else {
            result2 = getModel().createRepository(parent, name, template, configXML);
          }
          // The import starts only after a successful creation, and it runs against the new
          // repository.
          if (autoImport
                  && result2.getMessage() == CreateRepositoryResult.Message.OK) {
            autoImporter.startImport(result2.getRepository());
          }
          return result2;
        }
      } finally {
        // The progress display is hidden on every path, including early returns and exceptions.
        getModel().getProgress().hideProgress();
      }
    }

    @Override
    protected void done() {
      try {
        CreateRepositoryResult result = get();
        // A null message is handled as UNKNOWN_ERROR.
        CreateRepositoryResult.Message resultMessage = Optional.ofNullable(result.getMessage()).orElse(CreateRepositoryResult.Message.UNKNOWN_ERROR);
        switch (resultMessage) {
          case DUPLICATE:
            JOptionPane.showMessageDialog(
                    getParentFrame(),
                    langBundle.getString("galvovan.repository.viewer.duplicateRepository"),
                    langBundle.getString("galvovan.repository.viewer.couldNotCreateRepository"),
                    JOptionPane.INFORMATION_MESSAGE
            );
            // For DUPLICATE, ILLEGAL_CHARACTERS, ENDS_WITH_PERIOD and FOLDER_EXISTS, the same
            // dialog is shown again with its previous input. If the user confirms,
            // createRepository starts a new worker.
            dialog.setVisible(true);
            createRepository(parent, dialog);
            break;
          case ILLEGAL_CHARACTERS:
            JOptionPane.showMessageDialog(
                    getParentFrame(),
                    langBundle.getString("galvovan.repository.viewer.repositoryWithIllegalCharacters"),
                    langBundle.getString("galvovan.repository.viewer.couldNotCreateRepository"), JOptionPane.INFORMATION_MESSAGE);
            dialog.setVisible(true);
            createRepository(parent, dialog);
            break;
          case ENDS_WITH_PERIOD:
            JOptionPane
                    .showMessageDialog(
                            getParentFrame(),
                            langBundle.getString("galvovan.repository.viewer.repositoryNameCantEndWithPeriod"),
                            langBundle.getString("galvovan.repository.viewer.couldNotCreateRepository"), JOptionPane.INFORMATION_MESSAGE);
            dialog.setVisible(true);
            createRepository(parent, dialog);
            break;
          case FOLDER_EXISTS:
            JOptionPane
                    .showMessageDialog(
                            getParentFrame(),
                            langBundle.getString("galvovan.repository.viewer.repositoryFolderExists"),
                            langBundle.getString("galvovan.repository.viewer.couldNotCreateRepository"), JOptionPane.INFORMATION_MESSAGE);
            dialog.setVisible(true);
            createRepository(parent, dialog);
            break;
          case UNKNOWN_ERROR: {
            String msg = langBundle.getString("galvovan.repository.viewer.errorCreatingRemoteRepository");
            // The localized message is a format string that receives the repository name.
            JOptionPane
                    .showMessageDialog(
                            getParentFrame(),
                            String.format(msg, name),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
          }
          break;
          case INCOMPATIBLE_VERSION:
          case ERROR_IMPORT_FILE:
            JOptionPane
                    .showMessageDialog(
                            getParentFrame(),
                            langBundle.getString("galvovan.repository.viewer.validationError"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            break;
          case OK:
            // On success the parent folder is expanded so the new repository is visible.
            treeTable.expandPath(parent.getPath());
            treeTable.repaint();
            break;
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

  }
  
  /**
   * The flavor's representation class is Selection, so drag and drop only carries the live
   * Selection object within this JVM.
   */
  private final DataFlavor selectionFlavor = new DataFlavor(Selection.class, "Repository manager selection");
  
  
  /**
   * Holds the Selection taken when the drag starts, so later selection changes do not affect what
   * is dropped.
   */
  private class SelectionTransferable implements Transferable {

    private Selection selection;
    
    public SelectionTransferable(Selection selection) {
      this.selection = selection;
    }
    
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (isDataFlavorSupported(flavor)) {
        return selection;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] {selectionFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return flavor.equals(selectionFlavor);
    }
    
  }
  
  private class RepositoryTransferHandler extends TransferHandler {

    /**
     * A drop is allowed only on a folder row. Repositories cannot be dropped into the folder that
     * already holds them. Folders cannot be dropped onto themselves or into one of their own
     * subfolders, and the root folder cannot be moved at all. Any name clash with the target's
     * folders or repositories is rejected. Mixed selections and any exception are refused.
     */
    @Override
    public boolean canImport(final TransferHandler.TransferSupport support) {
      Point p = support.getDropLocation().getDropPoint();
      int row = treeTable.rowAtPoint(p);
      if (row != -1) {
        Object value = treeTable.getPathForRow(row).getLastPathComponent();
        if (support.isDataFlavorSupported(selectionFlavor)) {
          Transferable t = support.getTransferable();
          try {
            Selection selection = (Selection) t.getTransferData(selectionFlavor);
            if (value instanceof FolderNode targetFolder) {
              if (selection.isRepositories()) {
                for (RepositoryNode node : selection.getRepositories()) {
                  if (targetFolder.getIndexOfChild(node) != -1) {
                    return false;
                  }
                  String name = node.getRepository().getName();
                  if (targetFolder.hasFolder(name) || targetFolder.hasRepository(name)) {
                    return false;
                  }
                }
                return true;
              } else if (selection.isFolders()) {
                for (FolderNode node : selection.getFolders()) {
                  if (node == targetFolder) {
                    return false;
                  }
                  if (node.getFolder().isRoot()
                          || node.isSubFolder(targetFolder)) {
                    return false;
                  }
                  String name = node.getFolder().getName();
                  if (targetFolder.hasFolder(name) || targetFolder.hasRepository(name)) {
                    return false;
                  }
                }
                return true;
              }
            }
            return false;
          } catch (Exception e) {
            return false;
          }
        }
      }
      return false;
    }

    
    @Override
    protected Transferable createTransferable(JComponent c) {
      return new SelectionTransferable(getSelection());
    }

    @Override
    public int getSourceActions(JComponent c) {
      // Only MOVE is offered, so no copy gesture starts a transfer.
      return TransferHandler.MOVE;
    }

    /**
     * Checks the target row and flavor the same way as canImport, then moves the repositories or
     * folders through the model. Expanding the target is deferred to a later event-queue turn so
     * that it happens after the model's move has been processed.
     */
    @Override
    public boolean importData(final TransferSupport support) {
      Point p = support.getDropLocation().getDropPoint();
      int row = treeTable.rowAtPoint(p);
      if (row != -1) {
        Object value = treeTable.getPathForRow(row).getLastPathComponent();
        if (support.isDataFlavorSupported(selectionFlavor)) {
          Transferable t = support.getTransferable();
          try {
            Selection selection = (Selection)t.getTransferData(selectionFlavor);
            final FolderNode targetFolder;
            if (value instanceof FolderNode) {
              targetFolder = (FolderNode)value;
            } else {
              return false;
            }
            if (selection.isRepositories()) {
              getModel().moveRepositories(selection.getRepositories(), targetFolder);
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  treeTable.expandPath(targetFolder.getPath());                
                }
              });
              return false;
            } else if (selection.isFolders()) {
              getModel().moveFolders(selection.getFolders(), targetFolder);
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  treeTable.expandPath(targetFolder.getPath());                
                }
              });
              return true;
            }
          } catch (Exception e) {
            return false;
          }
        }
      }
      return false;
    }
    
  }

}
