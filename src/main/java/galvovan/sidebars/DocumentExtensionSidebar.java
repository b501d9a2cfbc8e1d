/*
 * Presents one hierarchy of a document service as a sidebar. The ID, title and all three icons
 * come from the hierarchy. getContent builds a one-node, drag-enabled tree on first use and caches
 * it in a scroll pane. dispose drops the cache, so the next getContent call builds a new tree.
 * getSettings returns null, which NaviWrapper treats as no settings button.
 */
package galvovan.sidebars;

import galvovan.sidebars.dnd.DocumentExtensionTransferHandler;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;

/**
 * A navigation bar panel showing the hierarchy of a document service. Its
 * entries can be dragged onto models as extension documents.
 */
public class DocumentExtensionSidebar implements Sidebar {

    private static final Logger LOG = Logger.getLogger(DocumentExtensionSidebar.class.getName());

    private final DocumentService service;
    private final DocumentHierarchy hierarchy;
    private JScrollPane content;

    public DocumentExtensionSidebar(DocumentService service, DocumentHierarchy hierarchy) {
        this.service = service;
        this.hierarchy = hierarchy;
    }

    @Override
    public String getID() {
        // The ID is the service class name, a dot, then the hierarchy's persistable ID. For
        // example, service class a.b.Svc with ID 42 gives "a.b.Svc.42".
        String id;
        try {
            id = hierarchy.getPersistableID().toString();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Document hierarchy without ID", ex);
            id = hierarchy.getName();
        }
        return service.getClass().getName() + "." + id;
    }

    @Override
    public String getTitle() {
        return hierarchy.getName();
    }

    @Override
    public Icon getIcon() {
        return hierarchy.getIcon();
    }

    @Override
    public Icon getMediumIcon() {
        // All three icon sizes return the same hierarchy icon.
        return hierarchy.getIcon();
    }

    @Override
    public Icon getSmallIcon() {
        return hierarchy.getIcon();
    }

    @Override
    public JComponent getContent() {
        // The tree is built only once per content lifetime; later calls return the same scroll
        // pane.
        if (content == null) {
            // The service's API gives the hierarchy without its children, so
            // the tree holds the hierarchy itself, which can be dragged.
            JTree tree = new JTree(new TreeModel() {
                @Override
                public Object getRoot() {
                    return hierarchy;
                }

                @Override
                public Object getChild(Object parent, int index) {
                    // No node has children, so every index is out of range.
                    throw new IndexOutOfBoundsException(index);
                }

                @Override
                public int getChildCount(Object parent) {
                    return 0;
                }

                @Override
                public boolean isLeaf(Object node) {
                    // The root is a leaf, so the tree shows one row without an expand handle.
                    return true;
                }

                @Override
                public void valueForPathChanged(TreePath path, Object newValue) {
                }

                @Override
                public int getIndexOfChild(Object parent, Object child) {
                    // -1 is the TreeModel answer for a child that is not found.
                    return -1;
                }

                @Override
                public void addTreeModelListener(TreeModelListener l) {
                }

                @Override
                public void removeTreeModelListener(TreeModelListener l) {
                }
            });
            tree.setCellRenderer(new DefaultTreeCellRenderer() {
                @Override
                public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                        boolean leaf, int row, boolean hasFocus) {
                    // The superclass sets the selection colours and the default label first. The
                    // hierarchy or document name and icon then replace the text and icon, and any
                    // other value keeps the default.
                    super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                    if (value instanceof DocumentHierarchy dh) {
                        setText(dh.getName());
                        setIcon(dh.getIcon());
                    } else if (value instanceof Document d) {
                        setText(d.getName());
                        setIcon(d.getIcon());
                    }
                    return this;
                }
            });
            // Dragging is enabled, and drops target a row itself rather than the gaps between
            // rows. The transfer handler gets the hierarchy's name and icon.
            tree.setDragEnabled(true);
            tree.setDropMode(DropMode.ON);
            tree.setTransferHandler(new DocumentExtensionTransferHandler(tree, hierarchy.getName(), hierarchy.getIcon()));
            content = new JScrollPane(tree);
        }
        return content;
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public void dispose() {
        // Only the cached component is dropped; the next getContent call builds a fresh tree.
        content = null;
    }
}
