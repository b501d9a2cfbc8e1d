/*
 * Runs the application's main repository window as a singleton frame, with one tab for the start
 * page and one for each repository source. rebuildViews creates a view per server in the product
 * ticket, sorted by title, with a local view at the front when multiple local repositories are
 * enabled. Tab index 0 is always the start page, and index i maps to views.get(i - 1). Tab
 * selection goes through setCurrentView, which passivates the old view, activates the new one,
 * fires "currentView" and rebuilds the menu. Model events are forwarded to the start page, a
 * change to the local-repository preference triggers a rebuild, and exit saves the window size
 * before terminating the JVM.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.gui.StatusBar;
import galvovan.gui.objectinfo.StatusAvatarIcon;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.releasenotes.ReleaseNotesDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIBlurFrame;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;

@SuppressWarnings("serial")
public class RepositoryManager extends UIBlurFrame implements RepositorySourceModelListener {

  private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
  private static final Logger LOG = Logger.getLogger(RepositoryManager.class.getName());
  
  /**
   * Fires "currentView" from setCurrentView and "views" from setViews.
   */
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private final PropertyChangeListener localListener;
  private final RepositoryActions sharedActions;
  private final UIProgressBar progress;
  private final Shell shell;
  private final JPanel mainPanel;
  private final RepositoryMenu menu;
  /**
   * Replaced on every rebuildViews, so listeners attached to an earlier pane do not carry over.
   */
  private JTabbedPane tp;
  /**
   * Null while the start page tab is selected.
   */
  private RepositorySourceView currentView;
  private AbstractStartPage startPage;
  private List<RepositorySourceView> views;
  private List<Server> servers = new ArrayList<Server>();
  private StatusBar statusBar = new StatusBar();

  /**
   * Created eagerly at class initialization, so the constructor's service lookups must succeed
   * when the class is first touched.
   */
  private static RepositoryManager instance = new RepositoryManager();

  public static RepositoryManager instance() {
    return instance;
  }
  
  private RepositoryManager() {
    // Created before the menu, which is built from these same actions.
    sharedActions = new RepositoryActions(this);
    progress = new UIProgressBar(this);
    views = new ArrayList<RepositorySourceView>();
    currentView = null;
    shell = ExtensionFramework.getService(Shell.class);

    getContentPane().setLayout(new BorderLayout());
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder());

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Closing the window does nothing by itself; the listener routes it through exit so the size
    // is saved and the process ends.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }

    });

  
    Features features = ExtensionFramework.getService(Features.class);
    String title = features.getProductTitle();
    if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
      title+=" (i18n)";
    }
    setTitle(title);
    setIconImages(getApplicationImages());
    menu = new RepositoryMenu(this, sharedActions);
    setJMenuBar(menu.createMenu(null));
    // The listener is kept in a field so dispose can remove the same instance.
    ApplicationProfileDudemeister.instance().addPropertyChangeListener(localListener = new LocalListener());
    
    getContentPane().add(statusBar, BorderLayout.SOUTH);
    StatusAvatarIcon user = new StatusAvatarIcon();
    user.setSignOutAction(new AbstractAction(langBundle.getString("galvovan.repository.viewer.signOut")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Forgets the stored identity before exit, so the next start does not reuse it.
        user.getAuth().getUserIdentity().forgetMe();
        exit();
      }
    });
    statusBar.showIcon(user);
    statusBar.showText("current-user", user.getAuth().getUserIdentity().getFirstName() + " " + user.getAuth().getUserIdentity().getLastName());

  }

  @Override
  public void dispose() {
    ApplicationProfileDudemeister.instance().removePropertyChangeListener(localListener);
    menu.dispose();
    super.dispose();
  }
  /**
   * A saved value such as "1280x800" matches the pattern and gives width 1280 and height 800;
   * "maximized" fails the pattern, so the default size is used and the frame is maximized after
   * centering.
   */
  public void open() {
    String ws = ApplicationProperties.getProperty("repoWindowSize", null);
    if (ws != null && ws.matches("\\d+x\\d+")) {
      String[] kv = ws.split("x");
      int width = Integer.parseInt(kv[0]);
      int height = Integer.parseInt(kv[1]);
      setSize(width, height);
    } else {
      setSize(UIUtil.getDefaultWindowSize(this));
    }
    UISwingUtils.centerOnScreen(this, UISwingUtils.defaultScreen())
      .whenComplete((nil, ex) -> { 
        // Maximizing waits until centering has completed.
        if (ws != null && ws.equals("maximized")) {
          UISwingUtils.setMaximized(this, true);
        } 
      });
    
    // True selects and connects the default server view, if the ticket names one.
    rebuildViews(true);
    setVisible(true);

    if (currentView != null) {
      currentView.activate();
    }
    ReleaseNotesDialog.showIfNeeded(this);
  }

  /**
   * Reopens without rebuilding views, only re-centering relative to the given frame when one is
   * supplied.
   */
  public void open(JFrame relative) {
    if (relative != null) {
      UISwingUtils.centerOnScreen(this, UISwingUtils.getScreen(relative));
    } else {
      LOG.warning("Can not center repository manager, relative is null");
    }
    setVisible(true);

    if (currentView != null) {
      currentView.activate();
    }
    reloadStartPage();
  }

  public void close() {
    setVisible(false);
  }
  /**
   * Set when a reload is requested while a repository tab is showing; the tab change listener
   * retries the reload on the next switch.
   */
  boolean startPageReloadRequested = false;

  /**
   * Reloads immediately only when the start page is current; otherwise the reload is deferred
   * through the flag.
   */
  public void reloadStartPage() {
    if (currentView == null) {
      startPageReloadRequested = false;
      startPage.reload();
    } else  {
      startPageReloadRequested = true;
    }
  }
  /**
   * Requires rebuildViews to have run, since startPage is dereferenced without a null check.
   */
  public void exit() {
    startPage.dispose();
    for (RepositorySourceView view : views) {
      view.dispose();
    }
    
    if (UISwingUtils.isMaximized(this)) {
      ApplicationProperties.setProperty("repoWindowSize", "maximized");
    } else {
      Dimension minWindowSize = UIUtil.getMinSavableWindowSize(this);
      // Each dimension is raised to the minimum savable size, so a 500x300 window with a 800x600
      // minimum is stored as "800x600".
      ApplicationProperties.setProperty("repoWindowSize", Math.max(getWidth(), minWindowSize.width) + "x" + Math.max(getHeight(), minWindowSize.height));
    }
    
    ApplicationProperties.storeProperties();

    MTAuth.shutdown();
    ExtensionFramework.close();
    dispose();    
    // Terminates the JVM; the frame is disposed first so listeners are detached.
    System.exit(0);  
  }
  
  public List<RepositorySourceView> getViews() {
    // Wraps the list held right now; after setViews replaces it, an earlier wrapper still shows
    // the old list.
    return Collections.unmodifiableList(views);
  }

  public RepositorySourceView getCurrentView() {
    return currentView;
  }

  public void connectionLost() {
    getCurrentView().activate();
  }

  /**
   * "[local]" picks the local view; any other non-null source is matched against server names, and
   * the last match wins.
   */
  public void openRepository(String source, String title) {
    RepositorySourceView view = null;
    for (RepositorySourceView v : views) {
      if ("[local]".equals(source) && v instanceof LocalRepositorySourceView) {
        view = v;
      } else if (source != null && v instanceof ServerRepositorySourceView && source.equals(((ServerRepositorySourceView) v).getModel().getServer().getName())) {
        view = v;
      }
    }
    if (view != null) {
      int index = tp.indexOfComponent(view);
      if (index != -1) {
        // The title is stored before selecting the tab. JTabbedPane fires no change event when the
        // index is already selected, so the listener does not run again in that case.
        view.setOpenOnActivate(title);
        tp.setSelectedIndex(index);
      }
    }
  }

  @Override
  public void repositoryRenamed(RepositorySourceModelEvent evt) {
    Server server = null;
    // A null server below means the event came from the local model.
    RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
    if (model instanceof ServerRepositorySourceModel) {
      server = ((ServerRepositorySourceModel) model).getServer();
    }
    startPage.repositoryRenamed(server, evt.getOldName(), evt.getNewName());
  }

  @Override
  public void repositoryRemoved(RepositorySourceModelEvent evt) {
    Server server = null;
    RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
    if (model instanceof ServerRepositorySourceModel) {
      server = ((ServerRepositorySourceModel) model).getServer();
    }
    startPage.repositoryRemoved(server, evt.getRepository().getName());
  }

  @Override
  public void repositoryConverted(RepositorySourceModelEvent evt) {
    Server server = null;
    RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
    if (model instanceof ServerRepositorySourceModel) {
      server = ((ServerRepositorySourceModel) model).getServer();
    }
  }

  @Override
  public void repositoryStatusChanged(RepositorySourceModelEvent evt) {
    Server server = null;
    RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
    if (model instanceof ServerRepositorySourceModel) {
      server = ((ServerRepositorySourceModel) model).getServer();
    }
    
  }

  @Override
  public void repositoryProgressChanged(RepositorySourceModelEvent evt) {
    Server server = null;
    RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
    if (model instanceof ServerRepositorySourceModel) {
      server = ((ServerRepositorySourceModel) model).getServer();
    }    
  }

  public void createRepository(RepositorySourceView view) {
    if (view != null) {
      int index = tp.indexOfComponent(view);
      if (index != -1) {
        // As in openRepository, the request is stored on the view before the tab switch, which
        // goes through the change listener.
        view.setCreateOnActivate(true);
        tp.setSelectedIndex(index);
      }
    }
  }

  private List<Image> getApplicationImages() {
    List<Image> icons = new ArrayList<Image>();
    // Loads logo_0.png through logo_9.png, ten images the window system can pick sizes from.
    for (int i = 0; i <= 9; i++) {
      icons.add(GraphicsUtil.getLoadedImage(this.getClass().getResource("/images/logo_" + i + ".png")));
    }
    return icons;
  }

  private ProductTicket productTicket() {
    return ExtensionFramework.getService(ProductTicket.class);
  }

  /**
   * Order matters: passivate, detach and dispose the old views, build new ones, build a fresh
   * tabbed pane, pick the selection, attach the listener, and publish the new list last.
   */
  private void rebuildViews(boolean openDefault) {
    if (currentView != null) {
      currentView.passivate();
    }

    for (RepositorySourceView view : views) {
      // Detaching before dispose keeps the old models from calling back into this frame.
      view.getModel().removeRepositorySourceModelListener(this);
      view.dispose();
    }

    List<RepositorySourceView> newViews = new ArrayList<RepositorySourceView>();

    // If fetching or building servers throws, the error is logged and any views created before the
    // failure are kept.
    try {
      for (Server server : productTicket().getServers()) {
        ServerRepositorySourceModel model = 
          new ServerRepositorySourceModel(ExtensionFramework.getStore(), progress, shell, server);
        model.addRepositorySourceModelListener(this);
        newViews.add( new ServerRepositorySourceView(model, sharedActions));
      }
    } catch (Exception ex) {
      Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
    }

    //sort server list on display name
    Collections.sort(newViews, (o1, o2) ->
        o1.getTitle().compareToIgnoreCase(o2.getTitle())
    );

    Features features = ExtensionFramework.getService(Features.class);
    if (features.isMultipleLocalReposEnabled()) {
      LocalRepositorySourceModel model = new LocalRepositorySourceModel(ExtensionFramework.getStore(), progress, shell);
      model.addRepositorySourceModelListener(this);
      newViews.add(0, new LocalRepositorySourceView(model, sharedActions));
    }

    mainPanel.removeAll();
    tp = new JTabbedPane();
    tp.putClientProperty("__draw_first_tab_left__", false);
    tp.putClientProperty("__tab_container_bg_color__", UIColorScheme.PELRABEX_TAB_BACKGROUND);
    tp.setBorder(BorderFactory.createEmptyBorder());
    mainPanel.add(tp, BorderLayout.CENTER);

    if (features.isMultipleLocalReposEnabled()) {
      // Only the multiple-local start page gets a header with the start flag set.
      startPage = new MultipleLocalReposStartPage(this);
      tp.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
      tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(startPage.getTitle(), startPage.getIcon(), true));
    } else {
      startPage = new SingleLocalReposStartPage(progress, shell);
      tp.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
      tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(startPage.getTitle(), startPage.getIcon(), false));
    }

    ServerRepositorySourceView defaultServerView = null;
    for (RepositorySourceView view : newViews) {
      // The laptop icon is the default for the local view; server views replace it below.
      Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/laptop.png"));
      if (view instanceof ServerRepositorySourceView) {
        icon = new HiDpiIcon(URLS.createURL("icon:t24/server_cloud.png"));
        ServerRepositorySourceView serverView = (ServerRepositorySourceView)view;
        ServerRepositorySourceModel serverModel = serverView.getModel();
        
        // True only when the ticket has a default server equal to this view's server.
        if ((Boolean)productTicket().getDefaultServer().map(s -> s.equals(serverModel.getServer())).orElse(false)) {
          defaultServerView = serverView;
        }
      }
      tp.addTab(view.getTitle(), icon, view);
      tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(view.getTitle(), icon, false));
    }

    if (defaultServerView != null && openDefault) {
      tp.setSelectedComponent(defaultServerView);
      setCurrentView(defaultServerView);
      defaultServerView.connect();
    } else {
      // Selected before the change listener is attached, so no event fires. currentView is cleared
      // directly without firing "currentView", since it was already passivated at the top.
      tp.setSelectedIndex(0);
      currentView = null;
    }

    // Attached only after the initial selection, so building the tabs and choosing the first tab
    // cannot trigger activation or connection.
    tp.addChangeListener((ChangeEvent e) -> {
        JTabbedPane source = (JTabbedPane) e.getSource();
        setCurrentView(getViewAtIndex(source.getSelectedIndex()));
        RepositorySourceView selectedView = getCurrentView();
        if (selectedView instanceof ServerRepositorySourceView repositorySourceView) {
            repositorySourceView.connect();
        }
        if (startPageReloadRequested) {
          reloadStartPage();
        }
      }
    );

    // The import-model action goes into the menu only with the single-local start page.
    setJMenuBar(menu.createMenu(startPage instanceof SingleLocalReposStartPage singleLocalReposStartPage ? singleLocalReposStartPage.getImportModelAction() : null));

    mainPanel.revalidate();
    // Published last; until then, getViewAtIndex would still index the old list, which is why the
    // listener is added only after the initial selection.
    setViews(newViews);
  }

  private RepositorySourceView getViewAtIndex(int index) {
    // Shifts by one for the start page: index 0 gives null, and index 2 gives views.get(1).
    return (index == 0) ? null : views.get(index - 1);
  }

  private void setCurrentView(RepositorySourceView view) {
    if (currentView != null) {
      currentView.passivate();
    }
    RepositorySourceView old = currentView;
    currentView = view;
    if (view != null) {
      view.activate();
    }
    // Fired after activation, so listeners see the new view already active.
    pcs.firePropertyChange("currentView", old, view);
    // The menu is rebuilt on every switch, and it includes the import action only while the
    // single-local start page is showing.
    setJMenuBar(menu.createMenu(view == null && startPage instanceof SingleLocalReposStartPage singleLocalReposStartPage ? singleLocalReposStartPage.getImportModelAction() : null));
  }

  private void setViews(List<RepositorySourceView> views) {
    List old = this.views;
    this.views = views;
    pcs.firePropertyChange("views", old, views);
  }

  /**
   * Tab header with an empty border and the main color for the selected text.
   */
  private class TabHeader extends DefaultTabComponent {

    public TabHeader(String text, Icon icon, boolean isStart) {
      super(text, text, icon, false, isStart);
      setBorder(BorderFactory.createEmptyBorder());
      setSelectedForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
    }

  }

  private class LocalListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only changes to the local-repository preference trigger a rebuild.
      if (evt.getPropertyName().equals(ApplicationPreference.LocalRepository.toString())) {
        // Deferred to the event dispatch thread, since the rebuild replaces Swing components and
        // the property change may arrive on another thread.
        SwingUtilities.invokeLater(new Runnable() {
          
          @Override
          public void run() {
            // False leaves the start page selected instead of reconnecting to the default server.
            rebuildViews(false);          
          }
        });
      }
    }

  }

}
