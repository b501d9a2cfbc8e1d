/*
 * Main application window, with a navigation bar of sidebars on the left, a right container for
 * the main view and a status bar at the bottom. The window size is restored from the "windowSize"
 * property. A capture panel on the layered pane draws and handles a draggable divider that resizes
 * the navigation bar and saves its width as "treeWidth". setBinder may run only once; it puts the
 * binder's tabbed pane into the right container and forwards language changes to it. Sidebars are
 * kept by ID, so installing one again replaces its panel, and document sidebars are built on a
 * background worker and installed on the event thread.
 */
package galvovan.gui;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;
import galvovan.sidebars.PelrabexNaviComponentFactory;
import galvovan.sidebars.DocumentExtensionSidebar;
import galvovan.sidebars.NaviWrapper;
import galvovan.sidebars.NavigationBarListener;
import galvovan.sidebars.layersidebar.LayerSidebar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ModelingFrame;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIBlurFrame;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

public class MainFrame extends UIBlurFrame implements MTLanguageListener, ModelingFrame {

	private static final ResourceBundle LANG_BUNDLE = Babel.getInstance().getLanguageBundle();

	/**
	 * Smallest left x, in pixels, that the divider strip can be dragged to.
	 */
	private static final int MIN_SIDEBAR_THRESHOLD = 50;

	private JPanel mRightContainer = new JPanel();

	/**
	 * The component currently in the right container: the binder's tabbed pane after setBinder, or
	 * whatever was last passed to setViewComponent.
	 */
	private Component viewComponent;

	/**
	 * Divider position in pixels. initAppearance sets it (300 when nothing is saved), and it is
	 * updated on every drag and release.
	 */
	private int mPreviousDividerLocation;

	private StatusBar statusBar = new StatusBar();

	JPanel mainPanel = new JPanel();

	/**
	 * Maps a sidebar ID to its installed panel so that it can be replaced on reinstall or removed
	 * by ID; clearNavigationBar empties it.
	 */
	private Map<String, UINaviPanel> installedSidebarMap = new HashMap<>();

	private UINaviBar navigationBar;
	
	private NavigationBarListener naviBarListener;

	private Binder binder;

	private boolean hasEntered = false;
	private boolean hasDragged = false;
	private boolean hasPressed = false;

	@SuppressWarnings("unused")
	public MainFrame(ShellActions actions) {

		mainPanel.setLayout(new BorderLayout());
		setIconImages(getApplicationImages());

		// Accepts "WIDTHxHEIGHT" (for example "1280x800" gives setSize(1280, 800)) or "maximized".
		// Any other value, or no value, gives the default size centred on screen.
		String ws = ApplicationProperties.getProperty("windowSize", null);

		if (ws != null && ws.matches("\\d+x\\d+")) {

			String[] kv = ws.split("x");
			int width = Integer.parseInt(kv[0]);
			int height = Integer.parseInt(kv[1]);

			setSize(width, height);

		} else {

			setSize(UIUtil.getDefaultWindowSize(RepositoryManager.instance()));
			// Maximizing happens in the completion callback, so it takes effect only after
			// centring has finished.
			UISwingUtils.centerOnScreen(this, UISwingUtils.getScreen(RepositoryManager.instance())).whenComplete((nil, ex) -> {
				if (ws != null && ws.equals("maximized")) {
					UISwingUtils.setMaximized(this, true);
				}
			});
		}

		PelrabexNaviComponentFactory factory = new PelrabexNaviComponentFactory();
		// Saved top size of the navigation bar, defaulting to 2; clearNavigationBar writes it
		// back.
		int size = ApplicationProperties.getInt("navigation.bar.preferredsize", 2);
		navigationBar = new UINaviBar(factory, size);
		naviBarListener = new NavigationBarListener(navigationBar, actions);
		factory.initializeDividerPainter(navigationBar);
		navigationBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		mRightContainer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		/**
		 * Divider Drawer
		 */
		Point pressPoint = new Point(-1, -1);
		// The divider state is held in mutable Points because lambdas and anonymous classes can
		// capture only effectively final locals. A dragOffset.x of -1 means no press is active.
		Point dragOffset = new Point(-1, -1);
		// Left x of the 20-pixel capture strip, or -1 until the bounds callback first runs.
		Point xPos = new Point(-1, 0);
		// xPos at press time; drags are measured relative to it.
		Point pressX = new Point();
		int splitterWidth = 10;
		Rectangle lastBounds = new Rectangle();

		float strokeWidth = 4f;
		// Dashed stroke, 10 pixels on and 6 off, with round caps, used only for the drag preview
		// line.
		BasicStroke dividerStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f, new float[] { 10, 6 }, 0);

		// Arguments are a painter, a bounds provider and a mouse handler; the panel is added at
		// layer 160.
		getRootPane().getLayeredPane().add(new PelrabexRootPaneUI.MouseCapturePanel(this,

		        (Area clip, Graphics2D g2) -> {
			        // Draws only between a press and a release, because release resets
			        // dragOffset.x to -1.
			        if (dragOffset.x != -1) {
				        Rectangle r = clip.getBounds();

				        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				        g2.setColor(UIColorScheme.PELRABEX_MAIN_COLOR);
				        g2.setStroke(dividerStroke);
				        // Vertical line at the strip centre, moved left by half the stroke width
				        // (2 pixels).
				        g2.drawLine(r.x + r.width / 2 - (int) (strokeWidth / 2f), r.y, r.x + r.width / 2 - (int) (strokeWidth / 2f), r.y + r.height);

			        }

		        },

		        (Rectangle bounds) -> {
			        // These bounds are kept so that press, drag and release can clamp the divider
			        // to the right edge.
			        lastBounds.setBounds(bounds);
			        // Set lazily from mPreviousDividerLocation, so the strip starts centred on the
			        // stored divider position rather than on a value fixed at construction.
			        if (xPos.x == -1) {
				        xPos.x = mPreviousDividerLocation - splitterWidth;
			        }
			        int y = getContentPane().getY();
			        // The strip runs from the top of the content pane down to just above the
			        // status bar.
			        int height = getContentPane().getHeight() - statusBar.getHeight();

			        return new Rectangle(xPos.x, y, splitterWidth * 2, height);
		        },

		        new PelrabexRootPaneUI.CaptureHandler() {
			        @Override
			        public boolean isActive(int x, int y) {
				        // Active whenever the navigation bar is visible, wherever the pointer is.
				        return navigationBar.isVisible();
			        }

			        @Override
			        public boolean mousePressed(MouseEvent e) {
				        pressPoint.x = e.getX();
				        pressPoint.y = e.getY();
				        // Zeroing dragOffset turns on the dashed-line painter.
				        dragOffset.x = 0;
				        dragOffset.y = 0;
				        pressX.x = xPos.x;
				        Cursor cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
				        setCursor(cursor);
				        return false;
			        }

			        @Override
			        public boolean mouseReleased(MouseEvent e) {
				        // New x is pressX - (press.x - e.x), clamped to [50, right edge - 21].
				        // Example: pressX 290, pressed at 300, released at 340 gives offset -40
				        // and x 330; with bounds x 0 and width 1000 the maximum is 979.
				        dragOffset.x = pressPoint.x - e.getX();
				        dragOffset.y = pressPoint.y - e.getY();
				        xPos.x = pressX.x - dragOffset.x;
				        xPos.x = xPos.x < MIN_SIDEBAR_THRESHOLD ? MIN_SIDEBAR_THRESHOLD : xPos.x;
				        xPos.x = xPos.x > (lastBounds.x + lastBounds.width - splitterWidth * 2 - 1) ? (lastBounds.x + lastBounds.width - splitterWidth * 2 - 1) : xPos.x;
				        MainFrame.this.mPreviousDividerLocation = xPos.x;

				        // Resetting to -1 ends the preview and lets mouseExited restore the
				        // cursor.
				        pressPoint.x = -1;
				        pressPoint.y = -1;
				        dragOffset.x = -1;
				        dragOffset.y = -1;
				        ApplicationProperties.setProperty("treeWidth", MainFrame.this.mPreviousDividerLocation + "");
				        Rectangle bounds = navigationBar.getBounds();
				        // A width of x + splitterWidth puts the strip centre on the bar's edge;
				        // for example, x 330 gives width 340 and a strip over 330–350.
				        navigationBar.setPreferredSize(new Dimension(xPos.x + splitterWidth, bounds.height));
				        navigationBar.revalidate();
				        navigationBar.repaint();

				        mainPanel.revalidate();
				        repaint();
				        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				        return true;
			        }

			        @Override
			        public boolean mouseMoved(MouseEvent e) {
				        Cursor cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
				        setCursor(cursor);
				        return false;
			        }

			        @Override
			        public boolean mouseDragged(MouseEvent e) {
				        // Same clamping as on release, but the preferred size is not changed here,
				        // so during a drag only the strip and the dashed line move; the bar is
				        // resized on release.
				        dragOffset.x = pressPoint.x - e.getX();
				        dragOffset.y = pressPoint.y - e.getY();
				        xPos.x = pressX.x - dragOffset.x;
				        xPos.x = xPos.x < MIN_SIDEBAR_THRESHOLD ? MIN_SIDEBAR_THRESHOLD : xPos.x;
				        xPos.x = xPos.x > (lastBounds.x + lastBounds.width - splitterWidth * 2 - 1) ? (lastBounds.x + lastBounds.width - splitterWidth * 2 - 1) : xPos.x;
				        MainFrame.this.mPreviousDividerLocation = xPos.x;

				        navigationBar.revalidate();

				        mainPanel.revalidate();
				        repaint();

				        return true;
			        }

			        @Override
			        public boolean mouseExited(MouseEvent e) {
				        // The resize cursor is kept while a drag leaves the strip.
				        if (dragOffset.x == -1)
					        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				        return false;
			        }
		        }),

		        Integer.valueOf(160)); 

		/**
		 * END Divider drawer
		 */

		mainPanel.add(navigationBar, BorderLayout.WEST);
		mainPanel.add(mRightContainer, BorderLayout.CENTER);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	/**
	 * Static, so it counts calls across every MainFrame; a second setBinder on any instance
	 * throws.
	 */
	private static int initCounter = 0;

	@Override
	public void setBinder(BinderImpl binder) {

		if (binder == null) {
			throw new IllegalStateException("Binder is null");
		}
		initCounter++;
		if (initCounter > 1) {
			throw new IllegalStateException("Think real hard before setting the binder more than once");
		}

		MTStore store = ExtensionFramework.getStore();
		// The binder gets the current language now, and later changes arrive through
		// languageChanged.
		store.addLanguageListener(this);

		this.binder = binder;

		binder.setLanguage(store.getCurrentLanguage());

		// Every time the window gains focus, the binder refocuses its tab page.
		this.addWindowFocusListener(new WindowAdapter() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
				super.windowGainedFocus(e);
				binder.reFocusTabPage();
			}
		});
		viewComponent = binder.getMainTabbedPagePane();

		mRightContainer.removeAll();

		// A 1-pixel left line separates the tabbed pane from the navigation bar.
		binder.getMainTabbedPagePane().setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));

		mRightContainer.setLayout(new BorderLayout());
		// A zero minimum size lets the pane shrink freely when the navigation bar widens.
		binder.getMainTabbedPagePane().setMinimumSize(new Dimension(0, 0));
		mRightContainer.add(binder.getMainTabbedPagePane(), BorderLayout.CENTER);
	}

	public Binder getBinder() {
		return this.binder;
	}

	/**
	 * Writes a value that the constructor can parse. For example, a 500x300 window with a minimum
	 * savable size of 800x600 is saved as "800x600".
	 */
	public void storeWindowSize() {

		if (UISwingUtils.isMaximized(this)) {

			ApplicationProperties.setProperty("windowSize", "maximized");

		} else {

			Dimension minWindowSize = UIUtil.getMinSavableWindowSize(this);
			ApplicationProperties.setProperty("windowSize", Math.max(getWidth(), minWindowSize.width) + "x" + Math.max(getHeight(), minWindowSize.height));
		}
	}

	@Override
	public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
		// The instanceof check also skips the call while binder is still null before setBinder.
		if (binder instanceof BinderImpl) {
			((BinderImpl) binder).setLanguage(newLanguage);
		}
	}

	@Override
	public void languageAdded(MTLanguage language) {
	}

	@Override
	public void languageEdited(MTLanguage language) {
	}

	@Override
	public void languageRemoved(MTLanguage language) {
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	public void initAppearance() {

		boolean showTree = ApplicationProperties.getBoolean("showTree", true);

		// A non-numeric saved value makes parseInt throw NumberFormatException.
		String previousLocation = ApplicationProperties.getProperty("treeWidth");

		if (previousLocation == null) {
			mPreviousDividerLocation = 300;
		} else {
			mPreviousDividerLocation = Integer.parseInt(previousLocation);
		}

		Dimension dim = navigationBar.getPreferredSize();
		navigationBar.setPreferredSize(new Dimension(mPreviousDividerLocation, dim.height));

		if (showTree) {
			mainPanel.revalidate();
			repaint();
		}

		// Hiding the bar also turns off the divider capture through isActive.
		navigationBar.setVisible(showTree);
	}

	public void setGlassPaneVisible(boolean aVisible) {

		if (getGlassPane() != null) {
			getGlassPane().setVisible(aVisible);
		}
	}

	@Override
	public void updateUI() {

		// Only the right container and status bar trees are refreshed; the navigation bar is left
		// out.
		updateUI(mRightContainer);
		updateUI(statusBar);
	}

	/**
	 * Depth-first, updating the parent before its children; children that are not JComponents are
	 * not descended into.
	 */
	private void updateUI(JComponent aComponent) {

		aComponent.updateUI();
		for (Component component : aComponent.getComponents()) {
			if (component instanceof JComponent) {
				updateUI((JComponent) component);
			}
		}
	}

	public void setNavigationBarVisible(boolean visible) {
		navigationBar.setVisible(visible);
	}

	public boolean isNavigationBarVisible() {
		return navigationBar.isVisible();
	}

	public void clearNavigationBar() {
		// The top size is saved before clearing so that later construction or installPropertiesTab
		// restores it; the map is cleared so later installs do not try to remove stale panels.
		ApplicationProperties.setInt("navigation.bar.preferredsize", navigationBar.getPreferredTopSize());
		navigationBar.clear();
		installedSidebarMap.clear();
	}

	public Component getViewComponent() {

		return this.viewComponent;
	}
	
	@Override
	public void dispose() { 
		navigationBar.clear();
		super.dispose();
	}

	/**
	 * Replaces the whole content of the right container and removes the component's border, unlike
	 * the binder pane, which gets a left line.
	 */
	public void setViewComponent(JComponent aComponent) {

		viewComponent = aComponent;

		mRightContainer.removeAll();

		aComponent.setBorder(null);

		mRightContainer.setLayout(new BorderLayout());
		aComponent.setMinimumSize(new Dimension(0, 0));
		mRightContainer.add(aComponent, BorderLayout.CENTER);

	}

	private List<Image> getApplicationImages() {
		List<Image> icons = new ArrayList<>();
		for (int i = 0; i <= 9; i++) {
			// Loads logo_0 to logo_9 from the classpath as the window icon list.
			icons.add(GraphicsUtil.getLoadedImage(getClass().getResource("/images/logo_" + i + ".png")));
		}
		return icons;
	}

	/**
	 * Returns false when there is no bar, when the ID is unknown, or when removal throws
	 * IllegalArgumentException; in that last case the map entry stays.
	 */
	public boolean uninstallSidebar(String id) {
		if (navigationBar != null) {
			try {
				UINaviPanel panel = installedSidebarMap.get(id);
				if (panel == null) {
					return false;
				} else {
					navigationBar.removeNaviPanel(panel);
					installedSidebarMap.remove(id);
					return true;
				}
			}
			catch (IllegalArgumentException ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * This sidebar is not recorded in installedSidebarMap, so uninstallSidebar with its ID returns
	 * false.
	 */
	public void installPropertiesTab() {
		int size = ApplicationProperties.getInt("navigation.bar.preferredsize", 2);
		navigationBar.setPreferredTopSize(size);

		Sidebar s = new Sidebar() {

			@Override
			public String getID() {
				return "se.pelrabex.properties.sidebar";
			}

			@Override
			public String getTitle() {
				return LANG_BUNDLE.getString("Properties");
			}

			@Override
			public Icon getIcon() {
				return new HiDpiIcon(URLS.createURL("icon:t32/information.png"));
			}

			@Override
			public Icon getMediumIcon() {
				return new HiDpiIcon(URLS.createURL("icon:t24/information.png"));
			}

			@Override
			public Icon getSmallIcon() {
				return new HiDpiIcon(URLS.createURL("icon:t16/information.png"));
			}

			@Override
			public JComponent getContent() {
				return ObjectInfoManager.instance().getPanel();
			}

			@Override
			public SidebarSettings getSettings() {
				return ObjectInfoManager.instance().getSettings();
			}

			@Override
			public void dispose() {
			}

		};
		NaviWrapper naviWrapper = new NaviWrapper(s);
		navigationBar.addNaviPanel(naviWrapper);
		// Activated only if the bar reports the panel as showing.
		if (navigationBar.isShowing(naviWrapper)) {
			navigationBar.setActive(naviWrapper);
		}
	}

	/**
	 * Rejects a null or empty title with false. An existing panel with the same ID is removed
	 * before the new one is added, and the tree sidebar is made active.
	 */
	public boolean installSidebar(Sidebar sidebar) {

		if (sidebar.getTitle() == null || sidebar.getTitle().isEmpty()) {
			return false;
		}

		try {
			if (navigationBar != null) {

				NaviWrapper wrapper = new NaviWrapper(sidebar);

				UINaviPanel p = installedSidebarMap.get(wrapper.getID());

				if (p != null) {
					navigationBar.removeNaviPanel(p);
				}

				installedSidebarMap.put(wrapper.getID(), wrapper);

				navigationBar.addNaviPanel(wrapper);

				if (sidebar.getID().equals("se.pelrabex.tree.sidebar")) {
					navigationBar.setActive(wrapper);
				}
			}
		}
		catch (IllegalArgumentException ex) {
			if (sidebar != null) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Could not install sidebar %s.", sidebar.getTitle()));
			} else {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot install null sidebars.");
			}
			return false;
		}
		catch (Throwable ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "One of the plugins are misbehaving. ", ex);
		}

		return true;
	}

	/**
	 * Cached so that later installs reuse the same layer sidebar instance and replace it by ID.
	 */
	private Sidebar layerSidebar;

	public void initializeSidebars() {

		addSidebars();

		// The fallback activates the first showing panel titled with the localized "Models".
		// Document sidebars are installed later by the worker and may not yet be present here.
		if (navigationBar.getActiveNaviPanel() == null) {
			for (int i = 0; i < navigationBar.getNaviPanelCount(); i++) {
				UINaviPanel p = navigationBar.getNaviPanel(i);
				if (p.getTitle().equals(LANG_BUNDLE.getString("Models")) && navigationBar.isShowing(p)) {

					navigationBar.setActive(p);
					break;
				}
			}
		}
	}

	private void addSidebars() {

		// Requires layers to be enabled, and either a non-local store or the
		// multiple-local-repositories feature.
		if (RepositoryConfigurationDudemeister.instance().isLayers() && (!ExtensionFramework.getStore().isLocal() || ExtensionFramework.getService(Features.class).isMultipleLocalReposEnabled())) {

			if (layerSidebar == null) {
				layerSidebar = new LayerSidebar();
			}
			installSidebar(layerSidebar);
		}

		// The tracker is a snapshot: it is opened, read and closed. getServiceReferences returns
		// null when no sidebar services exist.
		ServiceTracker st = ExtensionFramework.createServiceTracker(Sidebar.class.getName());
		st.open();

		if (st.getServiceReferences() != null) {
			for (ServiceReference sr : st.getServiceReferences()) {
				Sidebar sidebar = (Sidebar) st.getService(sr);

				installSidebar(sidebar);
			}
		}
		st.close();

		new DocumentServiceAdder().execute();
	}

	/**
	 * doInBackground creates each hierarchy on the worker thread and publishes it; process runs on
	 * the event thread, so sidebar creation and installation stay there.
	 */
	private class DocumentServiceAdder extends SwingWorker<Void, Pair<DocumentService, DocumentHierarchy>> {

		@Override
		protected Void doInBackground() throws Exception {
			ServiceTracker st = ExtensionFramework.createServiceTracker(DocumentService.class.getName());
			st.open();

			if (st.getServiceReferences() != null) {
				for (ServiceReference sr : st.getServiceReferences()) {
					DocumentService service = (DocumentService) st.getService(sr);
					DocumentHierarchy dh = service.createHierarchy();

					publish(new Pair<DocumentService, DocumentHierarchy>(service, dh));
				}
			}

			st.close();
			return null;
		}

		@Override
		protected void process(List<Pair<DocumentService, DocumentHierarchy>> chunks) {
			chunks.stream().map(pair -> {
				DocumentHierarchy dh = pair.getSecond();
				DocumentExtensionSidebar sidebar = new DocumentExtensionSidebar(pair.getFirst(), dh);
				return sidebar;
			}).forEach(sidebar -> installSidebar(sidebar));
		}
	}
}
