/*
 * Builds a two-pane Swing editor for a server's users, groups and repository access: a tree on the
 * left and, on the right, a detail panel chosen from the current tree selection. The tree holds
 * only an empty root until load() installs a ServerUsersModel, so the model is null until then.
 * Every selection change goes through valueChanged, which sorts the selection with the
 * is…Selection predicates in a fixed order and swaps the right-hand viewport. Dragging one server
 * user or group onto a repository's access or permission-group node adds it through the model.
 * Expansion requests from the model go to ExpandTreeListener, which expands a path at once and a
 * named child after its node finishes loading.
 */
package galvovan.repository.users;

import galvovan.language.Babel;
import galvovan.repository.users.ServerUsersModel.Node;
import galvovan.repository.users.ServerUsersModel.NodeImpl;
import galvovan.repository.users.ServerUsersModel.StaticNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

/**
 * Allows managing users and groups of the server and their access to its
 * repositories.
 *
 */
public class ServerUsersEditor extends javax.swing.JPanel implements TreeSelectionListener {

    /**
     * Localized strings for action names and tree labels, read once when the editor is built.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Null until load() runs; remove actions, drop handling and the renderer-backed panels all
     * call into it.
     */
    private ServerUsersModel model;
    private final MTStore store;
    /**
     * Shown in the right pane before anything is selected.
     */
    private final JPanel emptyPanel;

    /**
     * initComponents must run first because it creates splitPane, tree and both scroll panes. The
     * divider location of 350 then replaces the 250 set in the generated code.
     */
    public ServerUsersEditor(MTStore store) {
        this.store = store;
        emptyPanel = new JPanel();
        initComponents();
        splitPane.setDividerLocation(350);
        // Placeholder tree model with a bare root, so the tree shows nothing until load() supplies
        // real data.
        tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        tree.setRowHeight(32);
        // Every selection change calls valueChanged, which rebuilds the detail panel.
        tree.getSelectionModel().addTreeSelectionListener(this);
        jScrollPane1.setBorder(null);
        scrollPaneContent.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 1, 0, 0, UIColorScheme.PELRABEX_SCROLL_PANE_BORDER_COLOR));
        scrollPaneContent.setViewportView(emptyPanel);
        setupDND();
    }

    /**
     * Each call builds a new model and renderer and attaches a fresh ExpandTreeListener to that
     * model. The tree is then pointed at the new model, so any earlier model and its nodes are no
     * longer shown.
     */
    public void load() {
        model = new ServerUsersModel(store, true);
        model.addEventListener(ExpandTreeListener.class, new ExpandTreeListener());
        tree.setModel(model);
        tree.setCellRenderer(new TreeRenderer());
    }

    public ServerUsersModel getModel() {
        return model;
    }

    /**
     * The checks run in priority order and the first match wins. If none match, for example when
     * two server users or the root are selected, an empty JPanel replaces the detail view.
     * Example: selecting two accessors of the same repository gives a RepoAccessorsPanel with both
     * values and a remove action bound to exactly that selection.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        JComponent ui = new JPanel();
        Selection selection = getSelection();

        // This is the only branch that accepts more than one selected node.
        if (isAccessorsSelection(selection)) {
            MTRepository repo = selection.getNodes().get(0).getRepository();
            ui = new RepoAccessorsPanel(this, repo, selection.getValues(), removeAccessorsAction(selection));
        } else if (isSinglePermGroupSelection(selection)) {
            MTRepository repo = selection.getNodes().get(0).getRepository();
            // The predicate has ensured that the single node's parent is a permission-group node,
            // so its content is read as an MTPermissionGroup.
            MTPermissionGroup group = (MTPermissionGroup) selection.getValues().get(0);
            ui = new PermissionGroupPanel(getModel(), repo, group, removePermGroupsAction(selection), store);
        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_ACCESSORS)) {
            MTRepository repo = selection.getNodes().get(0).getRepository();
            ui = new RepoAccessNodePanel(repo, store, model);
        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_PERM_GROUPS)) {
            MTRepository repo = selection.getNodes().get(0).getRepository();
            ui = new RepoPermGroupNodePanel(repo, store, model);
        } else if (isServerUsersSelection(selection)) {
            MTUser user = (MTUser) selection.getNodes().get(0).getContent();
            ui = new UserPanel(user, model);
        } else if (isServerGroupsSelection(selection)) {
            MTGroup group = (MTGroup) selection.getNodes().get(0).getContent();
            ui = new GroupPanel(group, model);
        } else if (isSingleRepositorySelection(selection)) {
            MTRepository repository = (MTRepository) selection.getNodes().get(0).getContent();
            ui = new RepositoryPanel(repository, store, model);
        }
        scrollPaneContent.setViewportView(ui);
    }

    /**
     * Registered with the model under its own class. It turns model requests into tree expansions.
     */
    class ExpandTreeListener implements EventListener {

        /**
         * Carries the path to expand and the StaticNode child to open beneath it. The path is also
         * the event source.
         */
        public static class ExpandTreeEvent extends EventObject {

            private TreePath path;
            private StaticNode nodeType;

            public ExpandTreeEvent(TreePath path, StaticNode nodeType) {
                super(path);
                this.path = path;
                this.nodeType = nodeType;
            }

            public TreePath getPath() {
                return path;
            }

            public StaticNode getNodeType() {
                return nodeType;
            }
        }

        /**
         * Only paths ending in a NodeImpl are handled, because expandPath casts the last component
         * to NodeImpl.
         */
        public void handleExpandPath(ExpandTreeEvent event) {
            TreePath path = event.getPath();
            if (path != null && path.getLastPathComponent() instanceof NodeImpl) {
                expandPath(event.getNodeType(), path);
            }
        }
    }

    /**
     * Expands path right away on the calling thread, then opens the child whose content is
     * childNode once the node's children exist.
     */
    private void expandPath(StaticNode childNode, TreePath path) {

        NodeImpl thisNode = (NodeImpl) path.getLastPathComponent();

        tree.expandPath(path);

        // If the node itself is the requested static node, expanding it already finishes the
        // request.
        if (thisNode.getContent().equals(childNode)) {
            return;
        }

        // Expands the child once the node's children have been loaded
        ExecutorService es = Executors.newSingleThreadExecutor();
        // Holds the node's monitor while waiting for loading and looking up the child. If no such
        // child exists, the task ends without expanding anything.
        es.submit(() -> {
            synchronized (thisNode) {
                try {
                    thisNode.waitUntilLoaded();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                NodeImpl child = thisNode.getChild(childNode);
                if (child == null) {
                    return;
                }
                TreePath newPath = path.pathByAddingChild(child);
                // The expansion is handed back to the event dispatch thread, because the tree must
                // not be touched from the worker thread.
                SwingUtilities.invokeLater(() -> tree.expandPath(newPath));
            }
        });
        // Lets the one-off executor thread end once its single task finishes.
        es.shutdown();
    }

    /**
     * The action keeps the selection that existed when the panel was built, not the tree's later
     * selection. Each value is a RepoAccessor, and the values are split into users and groups.
     * Example: two users and one access group give lists of size 2 and 1, which lead to one
     * removeUsers call and one removeGroups call.
     */
    private Action removeAccessorsAction(final Selection selection) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromRepository")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTRepository repo = selection.getNodes().get(0).getRepository();

                List<MTUser> usersToRemove = (List<MTUser>) selection
                    .getValues()
                    .stream()
                    .filter(acc -> ((RepoAccessor) acc).isUser())
                    .map(acc -> ((RepoAccessor) acc).getUser())
                    .collect(Collectors.toList());
                List<MTAccessGroup> groupsToRemove = (List<MTAccessGroup>) selection
                    .getValues()
                    .stream()
                    .filter(acc -> ((RepoAccessor) acc).isGroup())
                    .map(acc -> ((RepoAccessor) acc).getGroup())
                    .collect(Collectors.toList());

                // If the model reports that the removal would take away the manage-users
                // privilege, only an error dialog is shown and nothing is removed.
                if (model.isRemovingManageUsersPrivilege(repo, usersToRemove, groupsToRemove)) {
                    JOptionPane.showMessageDialog(ServerUsersEditor.this,
                        Babel.getInstance().getLanguageBundle().getString("RepoAccess.ForbiddenDialog.RemoveManageUsers"),
                        Babel.getInstance().getLanguageBundle().getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
                } else {
                    // Empty lists are skipped, so a users-only selection never calls removeGroups.
                    if (!usersToRemove.isEmpty()) {
                        model.removeUsers(repo, usersToRemove);
                    }
                    if (!groupsToRemove.isEmpty()) {
                        model.removeGroups(repo, groupsToRemove);
                    }
                }
            }
        };

        // The 24 px and 48 px images serve as the small and large forms of the same icon.
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/user_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/user_delete.png")));
        return action;
    }

    /**
     * Removes the selected permission groups from the selection's repository, but only after the
     * user confirms.
     */
    private Action removePermGroupsAction(final Selection selection) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromRepository")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTRepository repo = selection.getNodes().get(0).getRepository();

                Collection<MTPermissionGroup> groupsToRemove = selection.getValues();

                // 0 is JOptionPane.YES_OPTION. Choosing No or closing the dialog leaves the groups
                // in place. The group count is passed as the format argument of the warning text.
                if (0 == JOptionPane.showConfirmDialog(ServerUsersEditor.this,
                    String.format(Babel.getInstance().getLanguageBundle().getString("PermissionGroup.WarningDialog.RemoveGroupFromRepos"), groupsToRemove.size()),
                    Babel.getInstance().getLanguageBundle().getString("Warning"),
                    JOptionPane.YES_NO_OPTION)) {
                    model.removePermGroups(repo, groupsToRemove);
                }
            }
        };
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/user_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/user_delete.png")));
        return action;
    }

    /**
     * An empty selection matches none of the predicates, so the change event causes valueChanged
     * to show an empty panel.
     */
    public void clearSelection() {
        tree.getSelectionModel().clearSelection();
    }

    /**
     * Collects the selected nodes in row order. getSelectionRows returns null when nothing is
     * selected, and that case produces an empty Selection.
     */
    private Selection getSelection() {
        List<Node> nodes = new ArrayList<>();
        int[] rows = tree.getSelectionRows();
        if (rows != null) {
            for (int row : tree.getSelectionRows()) {
                TreePath path = tree.getPathForRow(row);
                nodes.add((Node) path.getLastPathComponent());
            }
        }
        return new Selection(nodes);
    }

    /**
     * Compares by identity against the StaticNode constant, so only the marker node itself
     * matches, not its children.
     */
    private boolean isStaticNodeSelection(Selection selection, StaticNode type) {
        return selection.size() == 1 && selection.getNodes().get(0).getContent() == type;
    }

    /**
     * True only for exactly one node whose parent is the SERVER_USERS node. The root has no parent
     * and yields false.
     */
    private boolean isServerUsersSelection(Selection selection) {
        if (selection.size() != 1) {
            return false;
        }
        for (Node node : selection.getNodes()) {
            if (node.getParent() == null
                || !(node.getParent().getContent() == StaticNode.SERVER_USERS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as isServerUsersSelection, with the parent required to be the SERVER_GROUPS node.
     */
    private boolean isServerGroupsSelection(Selection selection) {
        if (selection.size() != 1) {
            return false;
        }
        for (Node node : selection.getNodes()) {
            if (node.getParent() == null
                || !(node.getParent().getContent() == StaticNode.SERVER_GROUPS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for one node holding a repository itself, not for one of that repository's child nodes.
     */
    private boolean isSingleRepositorySelection(Selection selection) {
        return selection.size() == 1
            && selection.getNodes().get(0).getContent() instanceof MTRepository;
    }

    /**
     * Accepts one or more nodes if every one sits directly under a REPOSITORY_ACCESSORS node and
     * all belong to the same repository, compared by reference. Example: one accessor from
     * repository A and one from repository B return false, so the selection falls through to the
     * empty panel.
     */
    private boolean isAccessorsSelection(Selection selection) {

        if (selection.size() == 0) {
            return false;
        }

        MTRepository repo = null;

        for (Node node : selection.getNodes()) {
            if (node.getParent() == null
                || !(node.getParent().getContent() == StaticNode.REPOSITORY_ACCESSORS)) {
                return false;
            } else {
                if (repo == null) {
                    repo = node.getRepository();
                } else if (repo != node.getRepository()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires exactly one node under a REPOSITORY_PERM_GROUPS node. With a single node, the
     * repository comparison never rejects anything.
     */
    private boolean isSinglePermGroupSelection(Selection selection) {

        if (selection.size() != 1) {
            return false;
        }

        MTRepository repo = null;

        for (Node node : selection.getNodes()) {
            if (node.getParent() == null
                || !(node.getParent().getContent() == StaticNode.REPOSITORY_PERM_GROUPS)) {
                return false;
            } else {
                if (repo == null) {
                    repo = node.getRepository();
                } else if (repo != node.getRepository()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Snapshot of the selected tree nodes, used both by the detail panels and as the drag-and-drop
     * payload.
     */
    private class Selection {

        private List<Node> nodes;

        public Selection(List<Node> nodes) {
            this.nodes = nodes;
        }

        /**
         * Read-only view, so panels and actions cannot change the captured nodes.
         */
        public List<Node> getNodes() {
            return Collections.unmodifiableList(nodes);
        }

        public <T> List<Node<T>> getNodes(Class<T> nodeClass) {
            List<Node<T>> result = new ArrayList<>();
            for (Node node : getNodes()) {
                result.add(node);
            }
            return result;
        }

        /**
         * Returns a new raw list of the node contents in selection order. Callers cast it to the
         * element type they expect, such as MTUser or RepoAccessor.
         */
        public List getValues() {
            List values = new ArrayList<>();
            for (Node node : nodes) {
                values.add(node.getContent());
            }
            return values;
        }

        public int size() {
            return nodes.size();
        }
    }

    /**
     * Marker types used only as the representation classes of the two DataFlavors below.
     */
    private interface ServerUserSelection {
    }

    private interface ServerGroupsSelection {
    }

    /**
     * DataFlavors compare by representation class, so the users flavor and the groups flavor
     * differ. canImport uses that difference to tell a users drag from a groups drag.
     */
    private final DataFlavor serverUsersFlavor
        = new DataFlavor(ServerUserSelection.class, "Server user selection");

    private final DataFlavor serverGroupsFlavor
        = new DataFlavor(ServerGroupsSelection.class, "Server groups selection");

    /**
     * One handler makes the tree both the drag source and the drop target.
     */
    private void setupDND() {
        tree.setDragEnabled(true);
        tree.setTransferHandler(new SelectionTransferHandler());
    }

    /**
     * Carries exactly one flavor and hands back the Selection object itself rather than a copy of
     * its data.
     */
    private class SelectionTransferable implements Transferable {

        private Selection selection;
        private DataFlavor flavor;

        public SelectionTransferable(Selection selection, DataFlavor flavor) {
            this.selection = selection;
            this.flavor = flavor;
        }

        @Override
        public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                return selection;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{ flavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return this.flavor.equals(flavor);
        }
    }
    /**
     * Drops are allowed only from server-user or server-group nodes onto a repository's static
     * child nodes.
     */
    private class SelectionTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // A drop over empty tree space has no node and is refused.
            Node dropNode = getDropNode(support);
            if (dropNode == null) {
                return false;
            }
            // Users may be dropped only on an access node. Groups may be dropped on an access node
            // or a permission-group node.
            if (support.isDataFlavorSupported(serverUsersFlavor)) {
                return dropNode.getContent() == StaticNode.REPOSITORY_ACCESSORS;
            }
            if (support.isDataFlavorSupported(serverGroupsFlavor)) {
                return dropNode.getContent() == StaticNode.REPOSITORY_ACCESSORS
                    || dropNode.getContent() == StaticNode.REPOSITORY_PERM_GROUPS;
            }
            return false;
        }

        /**
         * A drag starts only from a single server user or server group. Returning null tells Swing
         * there is nothing to drag.
         */
        @Override
        protected Transferable createTransferable(JComponent c) {
            Selection selection = getSelection();
            if (isServerUsersSelection(selection)) {
                return new SelectionTransferable(getSelection(), serverUsersFlavor);
            }
            if (isServerGroupsSelection(selection)) {
                return new SelectionTransferable(getSelection(), serverGroupsFlavor);
            }
            return null;
        }

        /**
         * Only copying is offered, so the dragged server nodes stay where they are.
         */
        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY;
        }

        /**
         * The drop node is checked again before calling the model. Any failure while reading the
         * payload or updating the model is logged as SEVERE rather than raised.
         */
        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                if (support.isDataFlavorSupported(serverUsersFlavor)) {
                    Selection selection = (Selection) support.getTransferable().getTransferData(serverUsersFlavor);

                    // Nodes under SERVER_USERS hold MTUser contents, so the values are read as
                    // users.
                    Collection<MTUser> users = (Collection<MTUser>) selection.getValues();
                    Node dropNode = getDropNode(support);

                    if (dropNode.getContent() == StaticNode.REPOSITORY_ACCESSORS) {
                        model.addUsers(dropNode.getRepository(), users);
                    }
                } else if (support.isDataFlavorSupported(serverGroupsFlavor)) {
                    Selection selection = (Selection) support.getTransferable().getTransferData(serverGroupsFlavor);

                    Collection<MTGroup> groups = (Collection<MTGroup>) selection.getValues();
                    Node dropNode = getDropNode(support);

                    if (dropNode.getContent() == StaticNode.REPOSITORY_ACCESSORS) {
                        model.addGroups(dropNode.getRepository(), groups);
                    } else if (dropNode.getContent() == StaticNode.REPOSITORY_PERM_GROUPS) {
                        // The same dropped groups become permission groups when the target is the
                        // permission-group node.
                        model.addPermissionGroups(dropNode.getRepository(), groups);
                    }

                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }

            return false;
        }

        /**
         * The cast works because this handler is installed only on the JTree, whose drop locations
         * are JTree.DropLocation. A null path gives a null node.
         */
        private Node getDropNode(TransferHandler.TransferSupport supp) {
            JTree.DropLocation drop = (JTree.DropLocation) supp.getDropLocation();
            TreePath path = drop.getPath();
            return path == null ? null : (Node) path.getLastPathComponent();
        }
    }

    /**
     * A single renderer component is reused for every row. Its text and icon are chosen from the
     * node content, and loading nodes get an animated icon instead.
     */
    private class TreeRenderer extends UITreeCellRenderer {

        /**
         * Animated icons for nodes that are still loading, keyed by node, so each node keeps one
         * running animation across repaints.
         */
        private final Map<Node, UIBarsLoadIcon> loadIcons = new HashMap<>();

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            Node n = (Node) value;
            Object content = n.getContent();
            // The font is reset on every call because the component is shared: a bold font set for
            // an admin row would otherwise carry over to later rows.
            final Font standardFont = new Font("SansSerif", Font.PLAIN, 14);
            setFont(standardFont);

            if (content == StaticNode.SERVER) {
                setText(store.getServer().getName());
            } else if (content == StaticNode.SERVER_REPOSITORIES) {
                setText(langBundle.getString("ServerUsersEditor.repositories"));
            } else if (content == StaticNode.SERVER_USERS) {
                setText(langBundle.getString("ServerUsersEditor.serverUsers"));
            } else if (content == StaticNode.SERVER_GROUPS) {
                setText(langBundle.getString("ServerUsersEditor.serverGroups"));
            } else if (content == StaticNode.REPOSITORY_ACCESSORS) {
                setText(langBundle.getString("ServerUsersEditor.access"));
            } else if (content == StaticNode.REPOSITORY_PERM_GROUPS) {
                setText(langBundle.getString("ServerUsersEditor.permGroups"));
            } else if (content instanceof MTRepository) {
                setText(((MTRepository) content).getTitle());
            } else if (content instanceof MTGroup) {
                setText(((MTGroup) content).getTitle());
            } else if (content instanceof MTUser) {
                renderUserText((MTUser) content);
            } else if (content instanceof RepoAccessor) {
                RepoAccessor acc = (RepoAccessor) content;
                if (acc.isUser()) {
                    renderUserText((MTUser) acc.getUser());
                } else {
                    setText(acc.getGroup().getTitle());
                }
            } else {
                // Any content not covered above is shown with toString.
                setText(content.toString());
            }

            // The first render of a loading node creates and starts its icon against the tree.
            // Later renders reuse that icon from the map.
            if (n.isLoading()) {
                UIBarsLoadIcon icon = loadIcons.get(n);
                if (icon == null) {
                    icon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
                    icon.start(tree);
                    loadIcons.put(n, icon);
                }
                setIcon(icon);
            } else {
                // Once loading ends, the node's animation is removed from the map and stopped
                // before the normal icon is set.
                UIBarsLoadIcon icon = loadIcons.remove(n);
                if (icon != null) {
                    icon.stop();
                }

                if (content == StaticNode.SERVER) {
                    setIcon(createIcon("server_cloud.png"));
                } else if (content == StaticNode.SERVER_REPOSITORIES) {
                    setIcon(createIcon("cubes.png"));
                } else if (content == StaticNode.SERVER_USERS) {
                    setIcon(createIcon("user.png"));
                } else if (content == StaticNode.SERVER_GROUPS) {
                    setIcon(createIcon("users.png"));
                } else if (content == StaticNode.REPOSITORY_ACCESSORS) {
                    setIcon(createIcon("magnifying_glass.png"));
                } else if (content == StaticNode.REPOSITORY_PERM_GROUPS) {
                    setIcon(createIcon("lock_options.png"));
                } else if (content instanceof MTRepository) {
                    setIcon(createIcon("object_cube.png"));
                } else if (content instanceof MTUser) {
                    setIcon(((MTUser) content).getAvatar24());
                } else if (content instanceof MTGroup) {
                    setIcon(createIcon("users.png"));
                } else if (content instanceof RepoAccessor) {
                    RepoAccessor acc = (RepoAccessor) content;
                    if (acc.isUser()) {
                        setIcon(acc.getUser().getAvatar24());
                    } else {
                        setIcon(createIcon("users.png"));
                    }
                } else {
                    setIcon(null);
                }
            }
            return this;
        }

        /**
         * Builds a 24 px icon from the t24 set. A new icon object is created on every render call.
         */
        private Icon createIcon(String iconName) {
            String s = "icon:t24/" + iconName;
            return new HiDpiIcon(URLS.createURL(s));
        }

        /**
         * Admins are shown in bold, derived from the font just reset. When a global ID is present
         * it is appended in parentheses: an ID u7 gives the full name followed by " (u7)". Without
         * an ID, the name is shown alone.
         */
        private void renderUserText(MTUser user) {
            if (user.isAdmin()) {
                setFont(getFont().deriveFont(Font.BOLD));
            }
            setText(user.getFullName() + user.getGlobalID().map(id -> " (" + id + ")").orElse(""));
        }
    }

    /**
     * Components created by initComponents and wired in the constructor.
     */
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane scrollPaneContent;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JTree tree;

    /**
     * Generated layout: the tree scroll pane sits in jPanel1 on the left of the split pane and the
     * content scroll pane on the right. The split pane fills the editor with container gaps on all
     * sides.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        splitPane = new javax.swing.JSplitPane();
        scrollPaneContent = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tree = new javax.swing.JTree();

        jPanel1.setMinimumSize(new java.awt.Dimension(250, 292));

        splitPane.setDividerLocation(250);
        splitPane.setRightComponent(scrollPaneContent);

        jScrollPane1.setViewportView(tree);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
        );

        splitPane.setLeftComponent(jPanel1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(splitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(splitPane)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
}
