/*
 * Builds a start page for the binder: a header with the product logo and version, and a grid of
 * dashboard panels beneath it. The grid depends on the store. A local store gets get-started,
 * help, an optional-panel slot and a fixed news feed column. A remote store gets the repository
 * dashboard table beside the slot. The slot shows one optional panel (news feed, recent models,
 * favorites or recent publications), chosen by toggle buttons and a settings popup. The enabled
 * options persist as a semicolon-joined list of enum names in the connection property
 * "homePagePanels". Listeners registered in the constructor refresh the table and publications
 * list, and dispose must run to remove them.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.helper.FavoriteModels;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dashboard.UIDashboardPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.table.UIRepositoryDashboardTable;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

/**
 * Hosted by the binder as a Page that has nothing to save and can always be closed; the component
 * itself is returned as the page's view.
 */
public class WorkspaceStartPage extends JComponent implements Page {

    /**
     * Loaded once for the class; every visible title, label and help URL on the page is looked up
     * through this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Right padding of the header panel, in pixels.
     */
    private static final int LEFT_RIGHT_INSET = 40;
    /**
     * Minimum and preferred height, in pixels, of the grid rows that hold dashboard panels; rows
     * may grow beyond it.
     */
    private static final int PREF_DASHBOARD_PANEL_HEIGHT = 100;
    /**
     * Used both as the MigLayout gap and as the amount subtracted from each 33% column, so that
     * the columns plus gaps fit the width.
     */
    private static final int GAP_SIZE = 15;
    /**
     * Upper bound on entries kept by the recent models and recent publications lists; an eleventh
     * entry is always dropped.
     */
    private static final int MAX_COUNT = 10;
    private final ShellActions shellActions;
    private final Binder binder;
    /**
     * Kept in a field so dispose can remove the exact instance that the constructor registered.
     */
    private PropertyChangeListener publicationsListener;
    /**
     * Created by initializeOptionalContent during createCenterPanel; the listeners that read it
     * are created only after that call returns.
     */
    private OptionalPanelGroup optionalPanelGroup;
    /**
     * Options the user has switched on, loaded from "homePagePanels" and rewritten to it on every
     * checkbox change; it may contain options that are not available in the current store mode.
     */
    private final Set<OptionType> selectedOptions;
    /**
     * Options the current store mode and features allow, filled at the start of createCenterPanel
     * in a fixed order; its first entry decides which button is marked selected when the button
     * row is first built.
     */
    private final List<OptionType> availableOptions = new ArrayList<>();
    /**
     * Created lazily in initializeOptionalContent and handed to FavoriteModelsPanel, which keeps
     * its own reference; initializeOptionButtons later assigns a fresh instance to this field.
     */
    private ActionContentPanel actionContentPanel;
    /**
     * Row holding the option toggle buttons followed by the settings gear; the toggle buttons are
     * removed and reinserted in front of the gear on every selection change.
     */
    private JPanel optionButtonPanel;
    /**
     * Created before the center panel is built, because the remote layout places it and the store
     * listeners refresh it.
     */
    private final UIRepositoryDashboardTable table;
    /**
     * Shared by every favorites panel to order model titles.
     */
    private static final AlphaNumComparator alphaNumComparator = new AlphaNumComparator();
    /**
     * Taken from the store when the page is created; holds the persisted properties
     * "homePagePanels", "recentModels" and "favoriteModels".
     */
    private MTRepositoryConnection conn = ExtensionFramework.getStore().getRepositoryConnection();

    /**
     * Store events may arrive off the Swing event thread, so each of the three revision callbacks
     * posts a full table refresh through invokeLater rather than touching the table directly.
     */
    private final MTModelStoreListener revisionListener = new MTModelStoreAdapter() {

        public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
            SwingUtilities.invokeLater(() -> {
                table.refresh(getStore());
            });
        }

        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
            SwingUtilities.invokeLater(() -> {
                table.refresh(getStore());
            });
        }

        public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
            SwingUtilities.invokeLater(() -> {
                table.refresh(getStore());
            });
        }

    };
    /**
     * Assigned in the constructor rather than at declaration because its lambda refers to the
     * table field, which is set only there.
     */
    private final WorkflowRoleListener workflowRoleListener;

    /**
     * Order matters: the table must exist and selectedOptions must be loaded before
     * createCenterPanel, which places the table and reads the selection to set button visibility
     * and the first shown panel.
     */
    public WorkspaceStartPage(ShellActions shellActions, Binder binder) {
        this.shellActions = shellActions;
        this.binder = binder;
        this.table = new UIRepositoryDashboardTable(this::openApproveInBrowser, this::openModel, conn);
        this.selectedOptions = loadInitialSelectedPanel();
        setLayout(new BorderLayout());
        // A change of workflow role may alter what the table lists, so it triggers the same
        // event-thread refresh as a revision change.
        workflowRoleListener = (state, role) -> {
            SwingUtilities.invokeLater(() -> {
                table.refresh(getStore());
            });
        };
        // White background so the page matches paintComponent's white fill behind the panels.
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        add(pnl, BorderLayout.CENTER);
        // Runs whenever the connection's "recentPublications" property changes; the Optional stays
        // empty, and nothing reloads, when the publications option was not available and so no
        // such panel was built.
        publicationsListener = evt -> {
            optionalPanelGroup.getPanel(OptionType.RECENT_PUBLICATIONS)
                    .filter(panel -> panel instanceof RecentPublicationsPanel)
                    .map(panel-> (RecentPublicationsPanel)panel)
                    .stream()
                    .findFirst()
                    .ifPresent(RecentPublicationsPanel::rebuildFromProperties);
        };
        // These three registrations are undone in dispose with the same listener instances.
        getStore().getRepositoryConnection().addPropertyChangeListener("recentPublications", publicationsListener);
        getStore().getModelStore().addMTModelStoreListener(revisionListener);
        getStore().getModelStore().addWorkflowRoleListener(workflowRoleListener);
    }

    /**
     * A null property means the setting was never stored: all four options are enabled and written
     * back at once. An empty string means the user turned everything off and yields an empty set.
     * Otherwise the names are split on ";", for example "RSS;FAVORITES" gives {RSS, FAVORITES}.
     * Every stored name must match an OptionType constant, since valueOf throws for any other.
     */
    private Set<OptionType> loadInitialSelectedPanel() {
        Set<OptionType> selectedPanels = new HashSet<>();
        String s = conn.getStringProperty("homePagePanels");
        if (s == null) {
            selectedPanels.add(OptionType.RSS);
            selectedPanels.add(OptionType.RECENT_MODELS);
            selectedPanels.add(OptionType.FAVORITES);
            selectedPanels.add(OptionType.RECENT_PUBLICATIONS);
            // The join order follows the HashSet, so it may vary between runs; that is harmless
            // because the value is always read back into a set.
            conn.setStringProperty("homePagePanels", selectedPanels.stream()
                    .map(OptionType::name)
                    .collect(Collectors.joining(";")));
        } else if (!s.isEmpty()) {
            Arrays.stream(s.split(";")).toList()
                    .forEach(id -> selectedPanels.add(OptionType.valueOf(id)));
        }

        return selectedPanels;
    }

    /**
     * Fixed tag that identifies this page among the binder's pages.
     */
    @Override
    public Optional getTag() {
        return Optional.of("start-page");
    }

    @Override
    public boolean canClose() {
        return true;
    }

    /**
     * Declines every remote change handler by returning false; the handler is not kept.
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    /**
     * Removes only the three listeners the constructor registered; each removal must pass the same
     * instance that was added.
     */
    @Override
    public void dispose() {
        getStore().getRepositoryConnection().removePropertyChangeListener("recentPublications", publicationsListener);
        getStore().getModelStore().removeMTModelStoreListener(revisionListener);
        getStore().getModelStore().removeWorkflowRoleListener(workflowRoleListener);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * The page holds no editable data, so it reports itself saved and offers no save task.
     */
    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable getSaveCallable() {
        return null;
    }

    @Override
    public String getTitle() {
        // The tab title comes from the language bundle and is not fixed in code.
        return langBundle.getString("WorkspaceStartPage.title");
    }

    /**
     * Sizes of 24 or more get the 24-pixel home icon; anything smaller, for example 20, gets the
     * 16-pixel one.
     */
    @Override
    public Icon getIcon(int dimension) {
        if (dimension >= 24) {
            return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
        } else {
            return new HiDpiIcon(URLS.createURL("icon:t16/home.png"));
        }
    }

    /**
     * Maps each workflow state to its bundle key. Two keys differ from the state names: EDITABLE
     * shows the "maintenance" text and UNDER_REVISION shows the "rejected" text.
     */
    protected String getWorkflowStateTitle(MTModelHeader model) {
        String s;
        switch (model.getWorkflowState()) {
            case APPROVED -> {
                s = langBundle.getString("WorkflowState.approved");
            }
            case ARCHIVED -> {
                s = langBundle.getString("WorkflowState.archived");
            }
            case DRAFT -> {
                s = langBundle.getString("WorkflowState.draft");
            }
            case EDITABLE -> {
                s = langBundle.getString("WorkflowState.maintenance");
            }
            case NEW -> {
                s = langBundle.getString("WorkflowState.new");
            }
            case UNDER_REVIEW -> {
                s = langBundle.getString("WorkflowState.underReview");
            }
            case UNDER_APPROVAL -> {
                s = langBundle.getString("WorkflowState.underApproval");
            }
            case UNDER_REVISION -> {
                s = langBundle.getString("WorkflowState.rejected");
            }
            default ->
                throw new MatchException(null, null);
        }
        return s;
    }

    /**
     * Builds an icon URL whose two colour parameters are both the text colour in six-digit hex,
     * followed by the state's icon name; on a malformed URL it logs at SEVERE and returns null.
     */
    private Icon getWorkflowIcon(WorkflowState state) {
        try {
            Color color = UIColorScheme.PELRABEX_TEXT_COLOR;
            String iconColors = "color1=" + toHex(color) + "&color2=" + toHex(color);
            String url = String.format("icon:o16/%s/%s", iconColors, state.getSmallIconName());
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(WorkspaceStartPage.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private String toHex(Color c) {
        // Masking with 0xffffff drops the alpha byte from getRGB, leaving only red, green and
        // blue.
        String hex = Integer.toHexString(c.getRGB() & 0xffffff);
        // toHexString drops leading zeros, so one zero is prepended when short: colour (1, 35, 69)
        // is 0x012345, which gives "12345" and then "012345".
        if (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * The page has no state that changes, so change listeners are accepted and ignored here and in
     * removeChangeListener.
     */
    @Override
    public void addChangeListener(ChangeListener cl) {

    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
    }

    /**
     * Content is a plain string, never an MTModelHeader, so RecentModelsPanel.pageOpened never
     * records this page as a recent model.
     */
    @Override
    public Object getContent() {
        return "Welcome";
    }

    @Override
    public void setLanguage(MTLanguage language) {

    }

    /**
     * Fills the whole component white in place of the default painting; the child panels draw on
     * top of it.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Despite the name, loads from the 24-pixel icon theme.
     */
    private Icon getSmallIcon(String name) {
        return new HiDpiIcon(URLS.createURL("icon:t24/" + name));
    }

    /**
     * Enum-based ids are resolved by their constant name, so both overloads reach the same lookup.
     */
    private void runShellAction(DefaultShellActions.ActionID id) {
        runShellAction(id.name());
    }

    /**
     * A missing action, or one that is not runnable at the moment, is skipped without any message.
     */
    private void runShellAction(String id) {
        final ShellAction action = shellActions.getAction(id);
        if (action != null && action.isRunnable()) {
            action.run();
        }
    }

    /**
     * The logo comes from the features service, and the label shows only the major and minor parts
     * of the application version, joined by a dot.
     */
    private JPanel createTopPanel() {
        final HiDpiIcon logo = ExtensionFramework.getService(Features.class).getProductVariantLogo();
        final JPanel logoPanel = new JPanel(new BorderLayout());
        logoPanel.setOpaque(false);
        final JLabel logoLabel = new JLabel(logo);
        logoLabel.setHorizontalAlignment(JLabel.LEFT);
        logoPanel.add(logoLabel, BorderLayout.CENTER);
        final JPanel versionPanel = new JPanel(new VerticalLayout());
        versionPanel.setOpaque(false);
        final Version v = Application.getVersion();
        final String version = v.getMajor() + "." + v.getMinor();
        final JLabel versionLabel = new JLabel("Version " + version);
        versionLabel.setFont(versionLabel.getFont().deriveFont(16.0f));
        versionLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        versionPanel.add(versionLabel);
        JPanel panel = new JPanel(new BorderLayout());
        // Top padding 16, left 7 and right LEFT_RIGHT_INSET; there is no bottom padding, so the
        // center panel follows directly below.
        panel.setBorder(BorderFactory.createEmptyBorder(16, 7, 0, LEFT_RIGHT_INSET));
        panel.add(logoPanel, BorderLayout.NORTH);
        panel.add(versionPanel, BorderLayout.CENTER);
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Viewport view for the center grids. It always tracks the viewport width, so content never
     * scrolls sideways. It tracks the height only when the viewport is taller than the preferred
     * size. With a 600-pixel viewport and a 400-pixel preferred height it stretches to fill the
     * space; with a 300-pixel viewport it keeps its preferred height and the vertical scrollbar
     * appears.
     */
    private static class ScrollableJPanel extends JPanel implements Scrollable {

        public ScrollableJPanel(LayoutManager m) {
            super(m);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for exactly the panel's preferred size.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(
                Rectangle visibleRect,
                int orientation, int direction) {
            // Scrolls 20 pixels per unit and per block, whatever the orientation or direction.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(
                Rectangle visibleRect,
                int orientation, int direction) {
            return 20;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            if (getParent() instanceof JViewport) {
                return ((JViewport) getParent()).getHeight() > getPreferredSize().getHeight();
            }
            return false;
        }
    }

    /**
     * availableOptions is filled before any panel is built, because initializeOptionalContent,
     * loadFirstEnabledPanel and the settings popup all consult it. In local mode the news feed is
     * left out of the slot because it has its own fixed column. In remote mode it comes first,
     * followed by the table on the left.
     */
    private JComponent createCenterPanel() {
        final Features features = ExtensionFramework.getService(Features.class);
        final boolean isPublishEnabled = features.isPublishEnabled();
        if (getStore().isLocal()) {
            // Same rule as isPublishAndMultipleReposEnabled without the publish part; it decides
            // whether the get-started panel is shown.
            final boolean isMultipleReposMode = (getStore().isLocal() && features.isMultipleLocalReposEnabled())
                    || (getStore().isRemote() && features.isRemoteReposEnabled());
            availableOptions.add(OptionType.RECENT_MODELS);
            availableOptions.add(OptionType.FAVORITES);
            // Recent publications is offered only when publishing and multiple repositories are
            // both enabled; otherwise no panel, button or checkbox is created for it.
            if(isPublishAndMultipleReposEnabled()) {
                availableOptions.add(OptionType.RECENT_PUBLICATIONS);
            }
            return createCenterPanelLocal(isMultipleReposMode, isPublishEnabled);
        } else {
            availableOptions.add(OptionType.RSS);
            availableOptions.add(OptionType.RECENT_MODELS);
            availableOptions.add(OptionType.FAVORITES);
            if(isPublishAndMultipleReposEnabled()) {
                availableOptions.add(OptionType.RECENT_PUBLICATIONS);
            }
            // Two columns, about two thirds and one third of the width less the gap (with GAP_SIZE
            // 15 the second is "33%-15px!"). The first row is fixed at 25 pixels for the option
            // buttons. The second row starts at PREF_DASHBOARD_PANEL_HEIGHT and can grow.
            ScrollableJPanel center = new ScrollableJPanel(new MigLayout("fill, gap " + GAP_SIZE + "px " + GAP_SIZE + "px",
                    "[fill, 66%] "
                    + "[fill, 33%-" + GAP_SIZE + "px!]",
                    "[25px:25px:25px] "
                    + "[fill, " + (PREF_DASHBOARD_PANEL_HEIGHT) + "px:" + (PREF_DASHBOARD_PANEL_HEIGHT) + "px:]"));
            // The table occupies the left column below the button row; the optional slot takes the
            // right column at the same height, and its buttons sit in the 25-pixel row above it.
            center.add(table, "cell 0 1, span 0 2");
            initializeOptionalPanels(center, "cell 1 1, span 0 2", "cell 1 0");
            JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            sp.setBorder(null);
            sp.getVerticalScrollBar().setUnitIncrement(20);
            sp.getHorizontalScrollBar().setUnitIncrement(20);
            sp.setViewportView(center);
            // Initial fill of the table; afterwards only the store listeners refresh it.
            table.refresh(getStore());
            return sp;
        }
    }

    /**
     * Content must be created before the buttons, because the buttons are attached to the content
     * groups that initializeOptionalContent builds.
     */
    private void initializeOptionalPanels(ScrollableJPanel center, String panelConstraints, String buttonConstraints) {
        initializeOptionalContent();
        initializeOptionButtons(center, panelConstraints, buttonConstraints);
    }

    /**
     * Three equal columns, each "[fill, 33%-15px!]" when GAP_SIZE is 15. The rows are a fixed
     * 25-pixel button row and two dashboard rows, each at least PREF_DASHBOARD_PANEL_HEIGHT and at
     * most half the height. The joined row string reads "[25px:25px:25px][fill, 100px:
     * 100px:50%][fill, 100px: 100px:50%]".
     */
    private JComponent createCenterPanelLocal(boolean isMultipleRepoMode, boolean isPublishEnabled) {
        String colConstraints = IntStream.rangeClosed(0, 2).mapToObj(i -> "[fill, 33%-" + GAP_SIZE + "px!]").collect(Collectors.joining(""));
        String rowConstraints = IntStream.rangeClosed(0, 2).mapToObj(i -> {
            if (i == 0) {
                return "[25px:25px:25px]";
            }
            return "[fill, " + PREF_DASHBOARD_PANEL_HEIGHT + "px: " + PREF_DASHBOARD_PANEL_HEIGHT + "px:50%]";
        }).collect(Collectors.joining(""));
        ScrollableJPanel center = new ScrollableJPanel(new MigLayout("fillx, filly, gap 10px 10px",
                colConstraints,
                rowConstraints));
        JComponent helpPanel = createHelpPanel();
        // Get-started and help share the left column only when both multiple repositories and
        // publishing are enabled; otherwise help spans both dashboard rows alone.
        if (isMultipleRepoMode && isPublishEnabled) {
            JComponent getStartedPanel = createGetStartedPanel();
            center.add(getStartedPanel, "cell 0 1");
            center.add(helpPanel, "cell 0 2");
        } else {
            center.add(helpPanel, "cell 0 1, span 0 2");
        }
        initializeOptionalPanels(center, "cell 1 1, span 0 2", "cell 1 0");
        // The right column holds its own news feed panel, built separately from the optional slot,
        // so the feed is always visible in local mode.
        center.add(getRSSPanel(), "cell 2 1, span 0 2");

        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(center);
        return sp;
    }

    /**
     * Builds one content group per offered option in this order: the news feed only when
     * available, recent models and favorites always, and recent publications only when available.
     * That list order later decides the left-to-right order of the option buttons.
     */
    private void initializeOptionalContent() {
        List<OptionalContentGroup> contentGroups = new ArrayList<>();

        if (availableOptions.contains(OptionType.RSS)) {
            RSSContentPanel rssContentPanel = getRSSPanel();
            contentGroups.add(new OptionalContentGroup(rssContentPanel, OptionType.RSS));
        }

        RecentModelsPanel recentModelsPanel = new RecentModelsPanel();
        contentGroups.add(new OptionalContentGroup(recentModelsPanel, OptionType.RECENT_MODELS));

        // Reuses an existing action panel if one is already present instead of creating another.
        if (actionContentPanel == null) {
            actionContentPanel = new ActionContentPanel();
        }
        // The favorites panel receives the shared action panel and writes its entries straight
        // into it.
        FavoriteModelsPanel favoriteModelsPanel = new FavoriteModelsPanel(actionContentPanel, binder, conn);
        contentGroups.add(new OptionalContentGroup(favoriteModelsPanel, OptionType.FAVORITES));
        
        if (availableOptions.contains(OptionType.RECENT_PUBLICATIONS)) {
            RecentPublicationsPanel recentPublicationsPanel = new RecentPublicationsPanel();
            contentGroups.add(new OptionalContentGroup(recentPublicationsPanel, OptionType.RECENT_PUBLICATIONS));
        }

        // Replaces any earlier group, so panels from a previous build are no longer reachable
        // through it.
        optionalPanelGroup = new OptionalPanelGroup(contentGroups);
    }

    /**
     * Persists the current selection in the same semicolon-joined enum-name form that
     * loadInitialSelectedPanel parses.
     */
    private void updateForPanelSelectionChange() {
        conn.setStringProperty("homePagePanels", selectedOptions.stream()
                .map(OptionType::name)
                .collect(Collectors.joining(";")));
    }

    /**
     * True only with publishing enabled and either a local store allowing multiple local
     * repositories or a remote store allowing remote repositories.
     */
    private boolean isPublishAndMultipleReposEnabled() {
        Features features = ExtensionFramework.getService(Features.class);
        boolean isPublishEnabled = features.isPublishEnabled();
        final boolean isMultipleReposMode = (getStore().isLocal() && features.isMultipleLocalReposEnabled())
                || (getStore().isRemote() && features.isRemoteReposEnabled());
        return isPublishEnabled && isMultipleReposMode;
    }

    /**
     * Reloads the slot panel of the given type when it exists; RSS has no case and does nothing,
     * because the feed is loaded once when its panel is built.
     */
    private void rebuildContent(OptionType type) {
        switch (type) {
            case RECENT_MODELS -> {
                optionalPanelGroup.getPanel(type)
                        .filter(RecentModelsPanel.class::isInstance)
                        .map(RecentModelsPanel.class::cast)
                        .stream()
                        .findFirst()
                        .ifPresent(RecentModelsPanel::rebuildContent);
            }
            case FAVORITES -> {
                optionalPanelGroup.getPanel(type)
                        .filter(FavoriteModelsPanel.class::isInstance)
                        .map(FavoriteModelsPanel.class::cast)
                        .stream()
                        .findFirst()
                        .ifPresent(FavoriteModelsPanel::rebuildContent);
            }
            case RECENT_PUBLICATIONS -> {
                optionalPanelGroup.getPanel(type)
                        .filter(RecentPublicationsPanel.class::isInstance)
                        .map(RecentPublicationsPanel.class::cast)
                        .stream()
                        .findFirst()
                        .ifPresent(RecentPublicationsPanel::rebuildContent);
            }
        }
    }

    /**
     * Creates one toggle button per option type. Each button's action puts its panel into the slot
     * and runs its onSelect step. Buttons for options with no content group stay unattached,
     * because setButtonToPanel finds no match. The first enabled panel is then placed, and the
     * button row is built with the settings gear last.
     */
    private void initializeOptionButtons(ScrollableJPanel center, String panelConstraints, String buttonConstraints) {
        // Assigns a new action panel to the field; the favorites panel keeps the one it was given
        // earlier.
        actionContentPanel = new ActionContentPanel();
        JButton rssBtn = getOptionButton("icon:t24/megaphone.png",
                langBundle.getString("WorkspaceStartPage.settings.rss"),
                center,
                OptionType.RSS,
                () -> {
                },
                panelConstraints);
        // Initial visibility follows the stored selection; addAvailableButtons later makes every
        // shown button visible.
        rssBtn.setVisible(selectedOptions.contains(OptionType.RSS));
        optionalPanelGroup.setButtonToPanel(rssBtn, OptionType.RSS);
        JButton recentModelsBtn = getOptionButton("icon:t24/clock.png",
                langBundle.getString("StartPage.recentModels"),
                center,
                OptionType.RECENT_MODELS,
                () -> rebuildContent(OptionType.RECENT_MODELS),
                panelConstraints);
        recentModelsBtn.setVisible(selectedOptions.contains(OptionType.RECENT_MODELS));
        JButton favoriteBtn = getOptionButton("icon:t24/star2.png",
                langBundle.getString("WorkspaceStartPage.favorites"),
                center,
                OptionType.FAVORITES,
                () -> rebuildContent(OptionType.FAVORITES),
                panelConstraints);
        favoriteBtn.setVisible(selectedOptions.contains(OptionType.FAVORITES));
        
        // This button gets no visibility call here; it appears only if addAvailableButtons finds
        // its option selected and its group present.
        JButton recentPublicationsBtn = getOptionButton("icon:t24/newspaper.png",
                langBundle.getString("WorkspaceStartPage.recentPublications"),
                center,
                OptionType.RECENT_PUBLICATIONS,
                () -> rebuildContent(OptionType.RECENT_PUBLICATIONS),
                panelConstraints);
        optionalPanelGroup.setButtonToPanel(recentModelsBtn, OptionType.RECENT_MODELS);
        optionalPanelGroup.setButtonToPanel(favoriteBtn, OptionType.FAVORITES);
        optionalPanelGroup.setButtonToPanel(recentPublicationsBtn, OptionType.RECENT_PUBLICATIONS);

        // Placing the first panel marks its button selected before the row is assembled.
        loadFirstEnabledPanel(center, panelConstraints);

        // No gaps and no insets, with the buttons pushed to the right edge of their cell.
        String layoutConstraints = "fillx, filly,gap 0px 0px,insets 0,align right";
        optionButtonPanel = new JPanel(new MigLayout(layoutConstraints));
        optionButtonPanel.setOpaque(false);
        optionButtonPanel.setBackground(Color.WHITE);

        JPanel optionButtons = optionButtonPanel;
        optionButtons.setPreferredSize(optionButtonPanel.getPreferredSize());

        JComponent settingsBtn = getSettingsButton(center, panelConstraints, buttonConstraints);
        // Marks as selected the button of the first available option: RSS for a remote store and
        // RECENT_MODELS for a local one. The settings gear is added after this call, so it ends up
        // last in the row.
        addAvailableButtons(availableOptions.getFirst());
        optionButtonPanel.add(settingsBtn);
        center.add(optionButtonPanel, buttonConstraints);
    }

    /**
     * Walks the content groups in list order. Each group whose option is selected and that has a
     * button is marked selected if its type matches selectedType, made visible, and collected. For
     * a remote store with {RECENT_MODELS, FAVORITES} selected, recent models goes to index 0 and
     * favorites to index 1, ahead of the gear.
     */
    private void addAvailableButtons(OptionType selectedType) {
        List<JButton> buttonsToAdd = new ArrayList<>();
        optionalPanelGroup.getOptionalContent().forEach(oc -> {
            if (shouldShowOptionalPanel(oc.getType())) {
                oc.getButton().ifPresent(button -> {
                    button.setSelected(selectedType == oc.getType());
                    button.setVisible(true);
                    buttonsToAdd.add(button);
                });
            }
        });
        for (int i = 0; i < buttonsToAdd.size(); i++) {
            JButton button = buttonsToAdd.get(i);
            // Inserting at explicit indexes keeps the option buttons in front of the settings
            // gear, which stays at the end of the row.
            optionButtonPanel.add(button, i);
        }
    }

    /**
     * Removes every attached option button, then reads which button is currently selected; that
     * state was set by the slot update just before. The visible buttons are reinserted with that
     * selection. Adding optionButtonPanel to center again re-applies its constraints, since Swing
     * first removes a component from its current parent when it is added.
     */
    private void updateCenterOptionalButtonsOnSelection(ScrollableJPanel center, String buttonConstraints) {
        optionalPanelGroup.getButtons().forEach(button -> optionButtonPanel.remove(button));
        OptionType selectedType = optionalPanelGroup.getSelectedType().orElse(null);
        addAvailableButtons(selectedType);
        optionButtonPanel.revalidate();
        optionButtonPanel.repaint();
        center.add(optionButtonPanel, buttonConstraints);
        center.revalidate();
        center.repaint();
    }

    /**
     * Gear button whose popup is rebuilt on each click, so every checkbox reflects selectedOptions
     * at that moment. Checkboxes for all four options are created, but the news feed and
     * publications entries are shown only when those options are available.
     */
    private JComponent getSettingsButton(ScrollableJPanel center, String panelConstraints, String buttonConstraints) {
        JButton btn = new JButton();
        AbstractAction action = new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:t24/gearwheel.png"))) {
            {
                // Tooltip text for the gear; the action has no visible name, only its icon.
                putValue(Action.SHORT_DESCRIPTION, "settings");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                JCheckBox rssCheckbox = createCheckboxOptionAndAddListener("WorkspaceStartPage.settings.rss", OptionType.RSS, center, panelConstraints, buttonConstraints);
                JCheckBox recentModelsCheckBox = createCheckboxOptionAndAddListener("WorkspaceStartPage.settings.showRecentModels", OptionType.RECENT_MODELS, center, panelConstraints, buttonConstraints);
                JCheckBox favoriteModelsCheckBox = createCheckboxOptionAndAddListener("WorkspaceStartPage.settings.showFavorites", OptionType.FAVORITES, center, panelConstraints, buttonConstraints);
                JCheckBox recentPublicationsCheckBox = createCheckboxOptionAndAddListener("WorkspaceStartPage.settings.showRecentPublications", OptionType.RECENT_PUBLICATIONS, center, panelConstraints, buttonConstraints);
                
                if (availableOptions.contains(OptionType.RSS)) {
                    menu.add(rssCheckbox);
                }
                menu.add(recentModelsCheckBox);
                menu.add(favoriteModelsCheckBox);
                if(availableOptions.contains(OptionType.RECENT_PUBLICATIONS)) {
                    menu.add(recentPublicationsCheckBox);
                }
                // Opens the popup just below the gear button.
                menu.show(btn, 0, btn.getHeight());
            }
        };

        btn.setAction(action);
        btn.setBorderPainted(false);
        btn.setBorder(new OptionRoundedBorder());
        btn.setPreferredSize(new Dimension(5, 5));
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        return btn;
    }

    /**
     * The checkbox starts from the current selection; each click passes its new state to
     * toggleChangesOnSelection.
     */
    private JCheckBox createCheckboxOptionAndAddListener(String optionName,
            OptionType panelType,
            ScrollableJPanel center,
            String panelConstraints,
            String buttonConstraints) {

        JCheckBox checkBoxOption = new JCheckBox(langBundle.getString(optionName));
        checkBoxOption.setSelected(selectedOptions.contains(panelType));
        checkBoxOption.addActionListener((ActionEvent event) -> {
            boolean isSelected = ((JCheckBox) event.getSource()).isSelected();
            toggleChangesOnSelection(isSelected, panelType, center, panelConstraints, buttonConstraints);
        });
        return checkBoxOption;
    }

    /**
     * Order matters. The selection set changes first. The slot is updated next, which sets the
     * button selection states. The setting is then persisted. Last, the button row is rebuilt,
     * reading the selected button to decide which one to highlight.
     */
    private void toggleChangesOnSelection(boolean isSelected,
            OptionType panelType,
            ScrollableJPanel center,
            String panelConstraints,
            String buttonConstraints) {

        if (isSelected) {
            selectedOptions.add(panelType);
            toggleCenterPanelOnSelection(center, panelType, true, panelConstraints);
        } else {
            selectedOptions.remove(panelType);
            toggleCenterPanelOnSelection(center, panelType, false, panelConstraints);
        }
        updateForPanelSelectionChange();
        updateCenterOptionalButtonsOnSelection(center, buttonConstraints);
    }

    /**
     * Enabling an option shows its panel straight away. Disabling one falls back to the first
     * enabled and available panel, or the empty placeholder. In that fallback case the caller's
     * later revalidate refreshes the layout.
     */
    private void toggleCenterPanelOnSelection(ScrollableJPanel center, OptionType panelType, boolean isVisible, String panelConstraints) {
        optionalPanelGroup.removeAllPanelsFrom(center);

        if (isVisible) {
            optionalPanelGroup.addPanelTo(center, panelConstraints, panelType);
            center.revalidate();
            center.repaint();
        } else {
            loadFirstEnabledPanel(center, panelConstraints);
        }
    }

    /**
     * Tries the options in enum declaration order. For a local store with {RSS, FAVORITES}
     * selected: RSS is skipped as unavailable, RECENT_MODELS is not selected, and FAVORITES is
     * shown. If nothing qualifies, the untitled empty panel fills the slot.
     */
    private void loadFirstEnabledPanel(ScrollableJPanel center, String panelConstraints) {
        for (OptionType value : OptionType.values()) {
            if (shouldShowOptionalPanel(value) && availableOptions.contains(value)) {
                optionalPanelGroup.addPanelTo(center, panelConstraints, value);
                return;
            }
        }
        optionalPanelGroup.addEmptyPanelTo(center, panelConstraints);
    }

    /**
     * Builds a new feed panel on every call, with both the title and the feed URL taken from the
     * bundle.
     */
    private RSSContentPanel getRSSPanel() {
        return new RSSContentPanel(langBundle.getString("StartPage.news"), langBundle.getString("StartPage.rss"));
    }

    /**
     * Lists quick actions that each run a shell action by id; export and import use service class
     * names as their ids. Creating a model and importing are offered only when the current
     * workspace is not locked.
     */
    private JComponent createGetStartedPanel() {
        UIDashboardPanel panel = new UIDashboardPanel(langBundle.getString("StartPage.getStarted"),
                true,
                UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                Arrays.asList(new Action[0]),
                null);
        List<Action> actions = new ArrayList<>();
        if (!getStore().getCurrentWorkspace().isLocked()) {
            Action newModel = new AbstractAction(langBundle.getString("StartPage.createModel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction(DefaultShellActions.ActionID.NEW_MODEL);
                }
            };
            newModel.putValue(Action.SMALL_ICON, getSmallIcon("document_empty_landscape_add.png"));
            actions.add(newModel);
        }
        Action openModel = new AbstractAction(langBundle.getString("StartPage.openModel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.OPEN_MODEL);
            }
        };
        openModel.putValue(Action.SMALL_ICON, getSmallIcon("document_empty_landscape_view.png"));
        actions.add(openModel);

        Action search = new AbstractAction(langBundle.getString("StartPage.search")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SEARCH);
            }
        };
        search.putValue(Action.SMALL_ICON, getSmallIcon("binocular.png"));
        actions.add(search);

        Action publish = new AbstractAction(langBundle.getString("StartPage.publish")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.PUBLISH);
            }
        };
        publish.putValue(Action.SMALL_ICON, getSmallIcon("newspaper.png"));
        actions.add(publish);
        Action export = new AbstractAction(langBundle.getString("StartPage.export")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction("se.pelrabex.mt.exp.ExportServiceImpl");
            }
        };
        export.putValue(Action.SMALL_ICON, getSmallIcon("box_out.png"));
        actions.add(export);
        if (!getStore().getCurrentWorkspace().isLocked()) {
            Action importAction = new AbstractAction(langBundle.getString("StartPage.import")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction("se.pelrabex.mt.imp.ImportServiceImpl");
                }
            };
            importAction.putValue(Action.SMALL_ICON, getSmallIcon("box_into.png"));
            actions.add(importAction);
        }
        ActionContentPanel acp = new ActionContentPanel(actions);
        panel.setContent(acp);
        // A zero preferred size lets the grid's row and column constraints, not the number of
        // links, decide the panel's size.
        panel.setPreferredSize(new Dimension(0, 0));
        return panel;
    }

    /**
     * The first four links open URLs from the language bundle in the system browser and log a
     * warning if the URI is malformed or the browser fails; shortcuts and support info run shell
     * actions instead.
     */
    private JComponent createHelpPanel() {
        UIDashboardPanel panel = new UIDashboardPanel(langBundle.getString("StartPage.helpAndSupport"),
                true,
                UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                Collections.EMPTY_LIST,
                null);
        ActionContentPanel acp = new ActionContentPanel();
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.helpCenter"),
                getSmallIcon("book2.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.helpCenterURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.movies"),
                getSmallIcon("movie.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.courses"),
                new HiDpiIcon(URLS.createURL("icon:24/academy.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.coursesURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.FAQ"),
                getSmallIcon("question.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.FAQURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts"),
                getSmallIcon("keyboard_key_a.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SHORTCUTS);
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.support"),
                getSmallIcon("user_message.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SUPPORT_INFO);
            }
        });
        panel.setContent(acp);
        // Zero preferred size, as for the get-started panel, so the grid constraints set the size.
        panel.setPreferredSize(new Dimension(0, 0));
        return panel;
    }

    /**
     * Returns null before the extension framework has started; the callers on this page
     * dereference the result directly, so they rely on the framework running.
     */
    private static ShellImpl getShell() {
        if (ExtensionFramework.isStarted()) {
            return (ShellImpl) ExtensionFramework.getService(Shell.class);
        }
        return null;
    }

    private static MTStore getStore() {
        if (ExtensionFramework.isStarted()) {
            return ExtensionFramework.getStore();
        }
        return null;
    }

    /**
     * Callback given to the dashboard table for opening a model row.
     */
    private void openModel(MTModelHeader model) {
        getShell().open(model);
    }

    /**
     * Callback given to the dashboard table; it does nothing when the store has no server to open
     * the approval page on.
     */
    private void openApproveInBrowser(MTModelHeader model) {
        MTServer server = getStore().getServer();
        if (server != null) {
            OpenApproveInWebBrowser.open(model.getRepositoryID(), model.getID(), model.getWorkspaceID(), server);
        }
    }

    /**
     * Newest-first list of up to MAX_COUNT recently opened models. It is loaded in the background
     * from "recentModels", grown by binder page-open events, trimmed when models are removed from
     * the store, and written back when the repository closes.
     */
    private class RecentModelsPanel extends UIDashboardPanel implements BinderListener, MTRepositoryStateListener {

        private final List<Entry> models = new ArrayList<>();

        /**
         * Models are identified by UUID alone; the title and icon are captured when the entry is
         * created.
         */
        static class Entry {

            String uuid;
            String title;
            Icon icon;

            Entry(MTModelHeader model) {
                uuid = model.getUUID();
                title = model.getTitle();
                icon = new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID()));
            }

            @Override
            public int hashCode() {
                int hash = 5;
                hash = 89 * hash + Objects.hashCode(this.uuid);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final Entry other = (Entry) obj;
                if (!Objects.equals(this.uuid, other.uuid)) {
                    return false;
                }
                return true;
            }

        }

        public RecentModelsPanel() {
            super(langBundle.getString("StartPage.recentModels"),
                    true,
                    UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                    Collections.EMPTY_LIST,
                    null);
            setContent(new ActionContentPanel());
            // The repository state listener is removed in repositoryClosing; the anonymous model
            // store listener is not held in any field.
            getStore().addRepositoryStateListener(this);
            getStore().getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
                public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
                    RecentModelsPanel.this.modelRemoved(modelUUID);
                }
            });
            rebuildFromProperties();
            setPreferredSize(new Dimension(0, 0));
        }

        /**
         * Saves UUIDs with a trailing separator: entries a and b give "a;b;". String.split drops
         * the trailing empty part, so reading it back yields [a, b]. This writes through the
         * store's current connection rather than the page's conn field.
         */
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            getStore().removeRepositoryStateListener(this);
            MTRepositoryConnection conn = getStore().getRepositoryConnection();
            StringBuilder sb = new StringBuilder("");
            models.stream().forEach(model -> {
                sb.append(model.uuid).append(";");
            });
            conn.setStringProperty("recentModels", sb.toString());
            // Removing the binder listener is deferred to the event thread, after the current
            // event handling finishes.
            SwingUtilities.invokeLater(() -> {
                binder.removeBinderListener(this);
            });
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {

        }

        /**
         * Only pages whose content is a model header are recorded. A model not yet listed goes to
         * the front, and an already-listed one keeps its position. With ten entries, an eleventh
         * pushes the list to 11 and the last entry is dropped.
         */
        @Override
        public void pageOpened(BinderEvent evt) {
            Page page = evt.getPage();
            if (page.getContent() instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) page.getContent();
                Entry entry = new Entry(model);
                if (!models.contains(entry)) {
                    models.add(0, entry);
                    if (models.size() > MAX_COUNT) {
                        models.remove(models.size() - 1);
                    }
                    rebuildContent();
                }
            }
        }

        @Override
        public void pageSelected(BinderEvent evt) {
        }

        @Override
        public void pageClosed(BinderEvent evt) {
        }

        /**
         * A model deleted from the store is also dropped from favorites. Every list entry with its
         * UUID is removed through the iterator, which allows removal during the loop, and the list
         * is redrawn after each removal.
         */
        private void modelRemoved(String modelUUID) {
            FavoriteModels.removeModelFromFavorites(modelUUID);
            Iterator<Entry> it = models.iterator();
            while (it.hasNext()) {
                if (it.next().uuid.equals(modelUUID)) {
                    it.remove();
                    rebuildContent();
                    repaint();
                }
            }
        }

        /**
         * Looks up the stored UUIDs in the current workspace through a WorkChain, keeping at most
         * MAX_COUNT headers in the order the lookup returns them. On error the list is left
         * unchanged, but the binder listener is still registered and the content still redrawn.
         */
        private void rebuildFromProperties() {
            WorkChain.start().make(() -> {
                List<MTModelHeader> result = new ArrayList<>();
                String s = conn.getStringProperty("recentModels");
                int count = 0;
                // A missing or empty property yields an empty list rather than a lookup.
                if (s != null && !s.isEmpty()) {
                    List<String> uuids = new ArrayList<>(Arrays.asList(s.split(";")));
                    for (MTModelHeader model : getStore().getCurrentWorkspace().findModelHeadersByUUID(uuids)) {
                        if (++count <= MAX_COUNT) {
                            result.add(model);
                        }
                    }
                }
                return result;
            }).send((modelHeaders, err) -> {
                if (!err.isPresent()) {
                    models.clear();
                    modelHeaders.stream().forEach(model -> {
                        models.add(new Entry(model));
                    });
                }
                // Registered only once the first load completes, so pages opened before that are
                // not recorded.
                binder.addBinderListener(RecentModelsPanel.this);
                rebuildContent();
            }).done();

        }

        /**
         * Replaces the content with a fresh link list. Each link looks its model up again by UUID
         * when clicked and opens it if it is still found; lookup errors are logged at SEVERE.
         */
        private void rebuildContent() {
            setContent(new ActionContentPanel());
            for (final Entry model : models) {
                String title = model.title;
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        WorkChain.start().make(() -> {
                            return getStore().getCurrentWorkspace().findModel(model.uuid);
                        }).send((foundModel, err) -> {
                            if (err.isPresent()) {
                                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, (Throwable) err.get());
                            } else if (foundModel != null) {
                                getShell().open(foundModel);
                            }
                        }).done();

                    }
                };
                action.putValue(Action.SMALL_ICON, model.icon);
                ((ActionContentPanel) getContent()).addAction(action);
            }
            revalidate();
        }
    }

    /**
     * Shows favorite models as links sorted by title. The links are rebuilt on every page
     * selection in the binder, from the favorites list held by FavoriteModels. The
     * "favoriteModels" property read at construction fills a separate set of entries.
     */
    static class FavoriteModelsPanel extends UIDashboardPanel implements BinderListener, MTRepositoryStateListener {

        private Set<Entry> favoriteModels = new HashSet<>();
        private ActionContentPanel actionContentPanel;

        /**
         * Record equality compares all three fields, so the same UUID with a different title
         * counts as a different entry in the set.
         */
        public record Entry(String modelUUID, String modelTitle, String modelTypeID) {

        }

        public FavoriteModelsPanel(ActionContentPanel actionContentPanel, Binder binder, MTRepositoryConnection connection) {
            super(langBundle.getString("WorkspaceStartPage.favorites"),
                    true,
                    UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                    Collections.EMPTY_LIST,
                    null);
            // Stores the shared action panel and shows it as the content, so rebuildContent fills
            // the panel that is on screen.
            setActionPanel(actionContentPanel);
            setContent(actionContentPanel);
            setPreferredSize(new Dimension(0, 0));
            rebuildFromProperties(binder, connection);
        }

        private void setActionPanel(ActionContentPanel panel) {
            this.actionContentPanel = panel;
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        @Override
        public void pageOpened(BinderEvent be) {
        }

        /**
         * Any page selection in the binder triggers a favorites reload, so favorites changed
         * elsewhere show up the next time a page is selected.
         */
        @Override
        public void pageSelected(BinderEvent be) {
            updateFavoritePanel(this);
        }

        @Override
        public void pageClosed(BinderEvent be) {
        }

        /**
         * Reads and resolves the stored UUIDs on the common fork-join pool. Failures are logged
         * with their cause and replaced by null. The continuation runs on the event thread,
         * because invokeLater is passed as the executor. It refills the entry set, then registers
         * for binder events and rebuilds the links.
         */
        private void rebuildFromProperties(Binder binder, MTRepositoryConnection connection) {
            CompletableFuture<List<MTModelHeader>> completableFuture = CompletableFuture.supplyAsync(() -> {
                List<MTModelHeader> result = new ArrayList<>();
                String s = connection.getStringProperty("favoriteModels");
                if (s != null && !s.isEmpty()) {
                    List<String> uuids = new ArrayList<>(Arrays.asList(s.split(";")));
                    for (MTModelHeader model : getStore().getCurrentWorkspace().findModelHeadersByUUID(uuids)) {
                        result.add(model);
                    }
                }
                return result;
            });

            completableFuture.exceptionally(exception -> {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, exception.getCause());
                return null;
            }).thenAcceptAsync((result) -> {
                favoriteModels.clear();
                result.forEach((model) -> {
                    favoriteModels.add(new Entry(model.getUUID(), model.getTitle(), model.getTypeID()));
                });
                binder.addBinderListener(FavoriteModelsPanel.this);
                rebuildContent();
            }, SwingUtilities::invokeLater);

        }

        /**
         * Orders headers by String.compareTo on their titles, so uppercase letters sort before
         * lowercase: "Beta" comes before "alpha".
         */
        private final Comparator<MTModelHeader> favortiesComparator = new Comparator<MTModelHeader>() {
            @Override
            public int compare(MTModelHeader o1, MTModelHeader o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        };

        /**
         * Resolves the current favorites in the background and sorts them by title with the shared
         * comparator. On the event thread it then clears and refills the shared action panel; a
         * null list or null models are skipped, and each link uses the model type's 24-pixel icon.
         */
        private void rebuildContent() {
            CompletableFuture<List<MTModel>> completableFuture = CompletableFuture.supplyAsync(() -> {
                List<MTModel> models = new ArrayList<>(ExtensionFramework.getStore()
                        .getCurrentWorkspace().findModelsByUUID(FavoriteModels.getFavorites()).stream().toList());
                models.sort((MTModel model1, MTModel model2) -> alphaNumComparator.compare(model1.getTitle(), model2.getTitle()));
                return models;
            });

            completableFuture.exceptionally(exception -> {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, exception.getCause());
                return null;
            }).thenAcceptAsync(models -> {
                actionContentPanel.clear();
                setContent(actionContentPanel);
                if (models != null) {
                    models.forEach((model) -> {
                        if (model != null) {
                            Action action = getAction(model);
                            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID())));
                            ((ActionContentPanel) this.getContent()).addAction(action);
                        }
                    });
                }
                this.revalidate();
            }, SwingUtilities::invokeLater);
        }

        /**
         * The click passes the already-held model through a future that completes at once, then
         * opens it in the shell on the event thread.
         */
        private Action getAction(MTModelHeader model) {
            String title = model.getTitle();
            return new AbstractAction(title) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CompletableFuture<MTModelHeader> completableFuture = CompletableFuture.supplyAsync(() -> model);
                    completableFuture.exceptionally(exception -> {
                        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, exception);
                        return null;
                    }).thenAcceptAsync((result) -> {
                        if (result != null) {
                            getShell().open(model);
                        }
                    }, SwingUtilities::invokeLater);
                }
            };
        }

        /**
         * Rebuilds only when the panel is a favorites panel; the only caller passes this panel
         * itself.
         */
        private void updateFavoritePanel(UIDashboardPanel panel) {
            if (panel instanceof FavoriteModelsPanel favoriteModelsPanel) {
                favoriteModelsPanel.rebuildContent();
            }
        }
    }

    /**
     * Builds an icon-only toggle button. Its action moves the option's panel into the slot, which
     * clears the others and selects this button, then runs onSelect to reload the content. It does
     * not change the persisted selection.
     */
    private JButton getOptionButton(String iconURL,
            String shortDescription,
            JComponent container,
            OptionType optionType,
            Runnable onSelect,
            String panelConstraints) {

        JButton button = new JButton();
        AbstractAction action = new AbstractAction("", new HiDpiIcon(URLS.createURL(iconURL))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                optionalPanelGroup.addPanelTo(container, panelConstraints, optionType);
                onSelect.run();
                container.revalidate();
                container.repaint();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
        button.setAction(action);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setBorder(new OptionRoundedBorder());
        button.setPreferredSize(new Dimension(10, 10));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        return button;
    }

    /**
     * Checks the user's selection only; callers that also need availability test availableOptions
     * separately.
     */
    private boolean shouldShowOptionalPanel(OptionType optionType) {
        return selectedOptions.contains(optionType);
    }

    /**
     * Grey outline with 5-pixel rounded corners around the option and gear buttons. It leaves 4
     * pixels of inset on each side and is not opaque, so the background shows through at the
     * corners.
     */
    private static class OptionRoundedBorder implements Border {

        private Color color = new Color(120, 120, 120);

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Width and height are reduced by one so the right and bottom strokes fall inside the
            // component.
            RoundRectangle2D borderRect = new RoundRectangle2D.Double(x, y, width - 1, height - 1, 5.0, 5.0);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(color);
            g2.draw(borderRect);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(4, 4, 4, 4);
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }

    /**
     * Lists up to MAX_COUNT recently published locations as links. It is loaded through a
     * WorkChain whose callback replaces the content, and it is reloaded whenever the connection's
     * "recentPublications" property changes.
     */
    private class RecentPublicationsPanel extends UIDashboardPanel {

        private List<RecentPublications.PublicationLocation> locations = new ArrayList<>();

        public RecentPublicationsPanel() {
            super(langBundle.getString("WorkspaceStartPage.recentPublications"), true,
                    UIColorScheme.DASHBOARD_DEFAULT_HEADER, UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);
            // The load starts before the empty content is set; the callback later replaces that
            // content with the loaded links.
            rebuildFromProperties();
            setContent(new ActionContentPanel());
            setPreferredSize(new Dimension(0, 0));
        }

        public final void rebuildFromProperties() {
            WorkChain.start().make(() -> {
                RecentPublications pub = new RecentPublications();
                List<RecentPublications.PublicationLocation> result = new ArrayList<>(pub.getLocations());
                // Locations are copied into a new list before the reader is disposed, so the
                // result does not depend on it afterwards.
                pub.dispose();
                // Keeps only the first MAX_COUNT entries: 14 locations become the first 10.
                if (result.size() > MAX_COUNT) {
                    result = result.subList(0, MAX_COUNT);
                }
                return result;
            }).send((pubLocations, err) -> {
                if (err.isPresent()) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, (Throwable) err.get());
                    // A failed load shows an empty list instead of keeping stale links.
                    locations = new ArrayList<>();
                } else {
                    locations = pubLocations;
                }
                rebuildContent();
            }).done();
        }

        /**
         * Builds one link per location. A browser URL is preferred over the file URL. Failures to
         * build the URI or to launch the viewer are logged as warnings.
         */
        private void rebuildContent() {
            setContent(new ActionContentPanel());
            for (RecentPublications.PublicationLocation location : locations) {
                String title = location.getTitle();
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            URI uri;
                            if (location.getBrowserURL() != null) {
                                uri = location.getBrowserURL().toURI();
                            } else {
                                uri = location.getFileURL().toURI();
                            }
                            if (Application.WINDOWS && uri.toString().startsWith("file:////")) {
                                String path = uri.toString().replace("file:////", "file://");
                                uri = new URI(path);
                            } else if (Application.MAC_OS_X && !uri.toString().startsWith("http://") && !uri.toString().startsWith("https://")) {
                                // Non-web publications on macOS are opened with the system "open" command
                                ProcessBuilder pb = new ProcessBuilder("open", uri.getPath());
                                pb.start();
                                return;
                            }
                            Desktop.getDesktop().browse(uri);
                        } catch (IOException | URISyntaxException ex) {
                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }
                };
                // Every location gets the same newspaper icon; if the URL cannot be formed the
                // icon stays null.
                Icon icon = null;
                try {
                    icon = new HiDpiIcon(new URL("icon:t24/newspaper.png"));
                } catch (MalformedURLException e) {
                }
                action.putValue(Action.SMALL_ICON, icon);
                ((ActionContentPanel) getContent()).addAction(action);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Loads its feed once, when it is built; a malformed feed URL leaves the panel empty and logs
     * nothing.
     */
    private static class RSSContentPanel extends UIDashboardPanel {

        public RSSContentPanel(String title, String feed) {
            super(title, true, UIColorScheme.DASHBOARD_DEFAULT_HEADER, UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);
            RSSPanel rss = new RSSPanel(() -> {
            });
            setContent(rss);
            try {
                rss.load(new URL(feed));
            } catch (MalformedURLException ex) {
            }
        }
    }

    /**
     * Vertical list of hyperlink labels, one per action; the label's text and icon are read from
     * the action when it is added.
     */
    private class ActionContentPanel extends JPanel {

        public ActionContentPanel() {
            setLayout(new VerticalLayout());
        }

        /**
         * Adds the given actions in list order.
         */
        public ActionContentPanel(List<Action> actions) {
            setLayout(new VerticalLayout());
            actions.forEach(action -> addAction(action));
        }

        public final void addAction(Action action) {
            UIHyperlinkLabel label = new UIHyperlinkLabel((String) action.getValue(AbstractAction.NAME));
            label.setAction(action);
            label.setIcon((Icon) action.getValue(AbstractAction.SMALL_ICON));
            // Indents each link 20 pixels from the left, with 5 pixels above and below.
            label.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 10));
            label.setFont(label.getFont().deriveFont((float) 14));
            add(label);
            revalidate();
        }

        /**
         * Removes all links without relayout; callers revalidate after refilling.
         */
        public void clear() {
            removeAll();
        }
    }

    /**
     * Declaration order is the fallback order used by loadFirstEnabledPanel. The constant names
     * are what "homePagePanels" stores, so renaming a constant makes stored settings unreadable by
     * valueOf.
     */
    private enum OptionType {
        RSS(0),
        RECENT_MODELS(1),
        FAVORITES(2),
        RECENT_PUBLICATIONS(3);

        private final int value;

        private OptionType(final int changeValue) {
            this.value = changeValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Ties one slot panel to its option type and, once setButtonToPanel runs, to its toggle
     * button; the button is null until then.
     */
    private static class OptionalContentGroup {

        private JButton button;
        private final UIDashboardPanel dashboardPanel;
        private final OptionType type;

        public OptionalContentGroup(UIDashboardPanel dashboardPanel, OptionType type) {
            this.dashboardPanel = dashboardPanel;
            this.type = type;
        }

        public Optional<JButton> getButton() {
            return Optional.ofNullable(button);
        }

        public void setButton(JButton button) {
            this.button = button;
        }

        public UIDashboardPanel getDashboardPanel() {
            return dashboardPanel;
        }

        public OptionType getType() {
            return type;
        }

        public boolean isSelected() {
            return button != null & button.isSelected();
        }
    }

    /**
     * Manages the single optional-panel slot. It tracks which panel is showing only through the
     * selected state of the paired buttons, which getSelectedType reads back.
     */
    private static class OptionalPanelGroup {

        private final List<OptionalContentGroup> optionalContent;
        /**
         * Untitled placeholder shown when no enabled option is available.
         */
        private final UIDashboardPanel emptyPanel = new UIDashboardPanel("", true,
                UIColorScheme.DASHBOARD_DEFAULT_HEADER, UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);

        public OptionalPanelGroup(List<OptionalContentGroup> optionalContent) {
            this.optionalContent = optionalContent;
        }

        /**
         * Always clears the slot first, deselecting every button, then adds the matching panel and
         * selects its button. A type with no group leaves the slot empty.
         */
        public void addPanelTo(final JComponent container, String constraints, OptionType type) {
            removeAllPanelsFrom(container);
            optionalContent.stream()
                    .filter(oc -> oc.getType() == type)
                    .findAny()
                    .ifPresent(oc -> {
                        UIDashboardPanel panel = oc.getDashboardPanel();
                        container.add(panel, constraints);
                        oc.getButton().ifPresent(button -> {
                            button.setSelected(true);
                        });
                    });
        }

        public void addEmptyPanelTo(final JComponent container, String constraints) {
            container.add(emptyPanel, constraints);
        }

        /**
         * Container.remove ignores components that are not children, so this can run whatever is
         * currently in the slot.
         */
        public void removeAllPanelsFrom(final JComponent container) {
            container.remove(emptyPanel);
            optionalContent.forEach(oc -> {
                container.remove(oc.getDashboardPanel());
                oc.getButton().ifPresent(button -> {
                    button.setSelected(false);
                });
            });
        }

        /**
         * At most one group exists per type, so findAny returns that group's panel or an empty
         * Optional.
         */
        public Optional<UIDashboardPanel> getPanel(OptionType type) {
            return optionalContent.stream()
                    .filter(oc -> oc.getType() == type)
                    .findAny()
                    .map(OptionalContentGroup::getDashboardPanel);
        }

        /**
         * Does nothing for a type that has no group, which leaves that button unattached.
         */
        public void setButtonToPanel(JButton button, OptionType type) {
            optionalContent.stream()
                    .filter(oc -> oc.getType() == type)
                    .findAny()
                    .ifPresent(oc -> oc.setButton(button));

        }

        /**
         * Returns only buttons that have been attached, in group order, as an unmodifiable list.
         */
        public List<JButton> getButtons() {
            return optionalContent.stream()
                    .map(OptionalContentGroup::getButton)
                    .flatMap(Optional::stream)
                    .toList();
        }

        public Optional<JButton> getButton(OptionType type) {
            return optionalContent.stream()
                    .filter(oc -> oc.getType() == type)
                    .findAny()
                    .flatMap(OptionalContentGroup::getButton);
        }

        /**
         * Empty when no attached button is selected, for example after removeAllPanelsFrom
         * followed by addEmptyPanelTo.
         */
        public Optional<OptionType> getSelectedType() {
            return optionalContent.stream()
                    .filter(OptionalContentGroup::isSelected)
                    .findAny()
                    .map(OptionalContentGroup::getType);
        }

        /**
         * Returns the live list, in the order that addAvailableButtons uses for buttons.
         */
        public List<OptionalContentGroup> getOptionalContent() {
            return optionalContent;
        }

    }
}
