/*
 * Builds a scrollable start page whose white content panel holds a top panel and a two-column
 * center, with recently opened repositories and help links on the left and the second column
 * filled by loadRSSPanels. The recent list is an inner panel that listens to the store for opened
 * repositories and receives removal and rename events forwarded by this page. At construction it
 * loads the saved list from the "recentRepositories" application property on a background worker.
 * dispose must be called to detach that listener and write the list back to the property. Clicking
 * an entry asks the RepositoryManager to open it, and the create action asks the manager to create
 * a repository.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MultipleLocalReposStartPage extends AbstractStartPage {

    private final RepositoryManager manager;
    /**
     * Assigned inside createCenterPanel during construction; dispose and the two forwarding
     * methods rely on it being set.
     */
    private RecentRepositoriesPanel recentRepositories;

    public MultipleLocalReposStartPage(RepositoryManager manager) {
        this.manager = manager;
        setLayout(new BorderLayout());

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);

        final JScrollPane sp = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        // Makes each wheel or arrow scroll step move 20 pixels instead of the small default unit,
        // in both directions.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(pnl);
        add(sp, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return "";
    }


    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
    }

    @Override
    public void dispose() {
        // Delegates so the recent list detaches from the store and persists its entries.
        recentRepositories.dispose();
    }

    @Override
    public void repositoryRemoved(Server source, String name) {
        recentRepositories.repositoryRemoved(source, name);
    }

    @Override
    public void repositoryRenamed(Server source, String oldName, String newName) {
        recentRepositories.repositoryRenamed(source, oldName, newName);
    }

    private JComponent createCenterPanel() {
        // GridLayout(1, 2) splits the center into two equal-width cells: the left column added
        // here, then whatever loadRSSPanels adds.
        final JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);
        // A preferred width of 1 leaves the width to the container and the grid, while 400 sets
        // the preferred height.
        panel.setPreferredSize(new Dimension(1, 400));

        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        // The inline assignment stores the panel in the field that dispose and the event
        // forwarding use.
        left.add(recentRepositories = new RecentRepositoriesPanel(), BorderLayout.CENTER);
        final JComponent helpPanel = createHelpPanel();
        helpPanel.setPreferredSize(new Dimension(1, 300));
        left.add(helpPanel, BorderLayout.SOUTH);
        panel.add(left);

        loadRSSPanels(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 40));
        return panel;
    }

    private JComponent createHelpPanel() {
        final UIColumnPanel panel = new UIColumnPanel(langBundle.getString("StartPage.helpAndSupport"));
        // Each link action reads its URL from the language bundle and opens it in the system
        // browser; a malformed URI or browser failure is only logged, so the click silently does
        // nothing.
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.helpCenter")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.helpCenterURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("book2.png"));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.movies")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("movie.png"));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.courses")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.coursesURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, new HiDpiIcon(URLS.createURL("icon:24/academy.png")));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.FAQ")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.FAQURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("question.png"));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Centered on the manager window so the dialog opens over the application.
                final ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        }, getIcon("keyboard_key_a.png"));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.support")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        }, getIcon("user_message.png"));

        return panel;
    }

    /**
     * Keeps the recent entries in two index-aligned lists, sources and names with the newest at
     * index 0, plus uniqueNames holding each source string concatenated with its name for
     * duplicate checks. Every change must update all three together or lookups and saved data
     * drift apart.
     */
    private class RecentRepositoriesPanel extends UIColumnPanel implements MTRepositoryStateListener {

        /**
         * Caps the list both when repositories are opened and when saved entries are loaded.
         */
        private final int MAX_COUNT = 10;
        private final MTStore store;

        private final List<String> sources = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final Set<String> uniqueNames = new HashSet<>();

        public RecentRepositoriesPanel() {
            super(langBundle.getString("StartPage.recentRepositories"));
            store = ExtensionFramework.getStore();
            store.addRepositoryStateListener(this);
            rebuildFromProperties();
        }

        @Override
        protected List<Action> getSettingsActions() {
            // Clearing only empties the in-memory list; the saved property is overwritten with the
            // empty list when dispose runs.
            return List.of(new AbstractAction(langBundle.getString("StartPage.clearList"), new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sources.clear();
                    names.clear();
                    uniqueNames.clear();
                    rebuildContent();
                    repaint();
                }
            });
        }

        /**
         * Draft repositories are never recorded. The source is the server name when the store's
         * connection is a server connection, otherwise "[local]". The key is source plus title,
         * e.g. "[local]" + "Sales" gives "[local]Sales". A repository already in the list is left
         * where it is rather than moved to the top. A new one is inserted at index 0, and when
         * that makes 11 entries the oldest, last one is dropped along with its key.
         */
        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            if (repository.isDraft()) {
                return;
            }
            Server source = null;
            MTRepositoryConnection conn = store.getRepositoryConnection();
            if (conn instanceof MTServerRepositoryConnection) {
                source = ((MTServerRepositoryConnection) conn).getServerConnection().getServer();
            }
            String sourceName = sourceString(source);
            String uniqueName = sourceName + repository.getTitle();

            if (!uniqueNames.contains(uniqueName)) {
                uniqueNames.add(uniqueName);

                sources.add(0, sourceName);
                names.add(0, repository.getTitle());

                if (names.size() > MAX_COUNT) {
                    // sourceName is reused here to hold the dropped entry's source so its key can
                    // be rebuilt for removal.
                    sourceName = sources.remove(sources.size() - 1);
                    String name = names.remove(names.size() - 1);
                    uniqueNames.remove(sourceName + name);
                }

                rebuildContent();
            }
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        /**
         * Searches for the entry with the same source string and name and removes only the first
         * match. uniqueNames keeps at most one such entry, so breaking after it is enough.
         */
        public void repositoryRemoved(Server source, String name) {
            for (int i = 0; i < sources.size(); ++i) {
                String sourceName = sourceString(source);
                if (!sourceName.equals(sources.get(i)) || !name.equals(names.get(i))) {
                    continue;
                }
                sources.remove(i);
                names.remove(i);
                uniqueNames.remove(sourceName + name);
                rebuildContent();
                break;
            }
        }

        /**
         * Renames in place, so the entry keeps its position in the list, and swaps its key in
         * uniqueNames.
         */
        public void repositoryRenamed(Server source, String oldName, String newName) {
            for (int i = 0; i < sources.size(); ++i) {
                String sourceName = sourceString(source);
                if (!sourceName.equals(sources.get(i)) || !oldName.equals(names.get(i))) {
                    continue;
                }
                names.set(i, newName);
                uniqueNames.remove(sourceName + oldName);
                uniqueNames.add(sourceName + newName);
                rebuildContent();
                break;
            }
        }

        /**
         * Serializes each entry as source;name#, e.g. "[local]" and "Sales" become
         * "[local];Sales#", in list order, so the newest is read back first.
         */
        public void dispose() {
            store.removeRepositoryStateListener(this);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); ++i) {
                sb.append(sources.get(i)).append(";").append(names.get(i)).append("#");
            }
            ApplicationProperties.setProperty("recentRepositories", sb.toString());
            ApplicationProperties.storeProperties();
        }

        private String sourceString(Server server) {
            // A null server stands for a local repository; "[local]" is also the marker
            // rebuildContent checks to omit the source from titles.
            return server == null ? "[local]" : server.getName();
        }

        /**
         * Parses the property off the event thread into two lists, sources at index 0 and names at
         * index 1, splitting entries on '#' and fields on ';'. Empty entries are skipped, and at
         * most MAX_COUNT entries are kept.
         */
        private void rebuildFromProperties() {
            new SwingWorker<List<? extends List<String>>, Void>() {
                @Override
                protected List<? extends List<String>> doInBackground() {
                    List<? extends List<String>> result = Arrays.asList(new ArrayList<String>(), new ArrayList<String>());
                    String saved = ApplicationProperties.getProperty("recentRepositories");
                    if (saved != null) {
                        for (String entry : saved.split("#")) {
                            if (!entry.isEmpty() && result.get(0).size() < MAX_COUNT) {
                                String[] parts = entry.split(";");
                                result.get(0).add(parts[0]);
                                result.get(1).add(parts[1]);
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        sources.clear();
                        names.clear();
                        uniqueNames.clear();
                        List<? extends List<String>> result = get();
                        sources.addAll(result.get(0));
                        names.addAll(result.get(1));
                        for (int i = 0; i < sources.size(); ++i) {
                            uniqueNames.add(sources.get(i) + names.get(i));
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        rebuildContent();
                    }
                }
            }.execute();
        }

        /**
         * Rebuilds the whole list: the create-repository action, a separator, then one action per
         * entry. A non-local entry is titled "name @ source", e.g. "Sales @ Main", and a local one
         * shows only its name. revalidate makes the layout pick up the replaced children.
         */
        private void rebuildContent() {
            removeAllContent();
            addAction(new AbstractAction(langBundle.getString("StartPage.createRepository")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    createNewRepository((JComponent) e.getSource());
                }
            }, getIcon("object_cube_add.png"));
            addContent(new JSeparator(SwingConstants.HORIZONTAL));
            for (int i = 0; i < names.size(); ++i) {
                final String source = sources.get(i);
                final String name = names.get(i);
                String actionTitle = name;
                if (!"[local]".equals(source)) {
                    actionTitle += " @ " + source;
                }
                Action action = new AbstractAction(actionTitle) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Passes the stored source string, which is "[local]" for local
                        // repositories, and the name to the manager.
                        manager.openRepository(source, name);
                    }
                };
                action.putValue(Action.SMALL_ICON, getIcon("object_cube.png"));
                addAction(action);
            }
            revalidate();
        }

        private void createNewRepository(JComponent source) {
            // With exactly one view the repository is created directly, with several a popup lists
            // them, and with none nothing happens.
            final List<RepositorySourceView> views = manager.getViews();

            if (views.size() == 1) {
                manager.createRepository(views.get(0));
            } else if (views.size() > 1) {
                final JPopupMenu menu = new JPopupMenu();
                for (final RepositorySourceView view : views) {
                    menu.add(new AbstractAction(view.getTitle()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            manager.createRepository(view);
                        }
                    });
                }

                // The popup opens at the mouse position within this panel. When that is
                // unavailable, it falls back to the clicked component's top-left corner converted
                // into this panel's coordinates.
                Point p = UIUtil.getMousePosition(this);
                if (p == null) {
                    p = SwingUtilities.convertPoint(source, 0, 0, this);
                }

                menu.show(this, p.x, p.y);
            }
        }
    }
}
