package se.pelrabex.mt.ui.tree;

import galvovan.language.Babel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * A tree node whose children load in the background the first time {@link #load} is called,
 * typically when the node is expanded. Until then a "Loading..." child stands in for them.
 */
public abstract class UILoadingTreeNode extends DefaultMutableTreeNode {

    private static final Logger LOG = Logger.getLogger(UILoadingTreeNode.class.getName());

    private boolean loadStarted;

    public UILoadingTreeNode(Object userObject) {
        super(userObject, true);
        add(new DefaultMutableTreeNode(Babel.getInstance().getLanguageBundle().getString("Loading..."), false));
    }

    /** Loads the user objects of the children; called off the event thread. */
    protected abstract List<?> loadChildren() throws Exception;

    /** The node of a loaded child; a leaf unless overridden. */
    protected MutableTreeNode createChildNode(Object child) {
        return new DefaultMutableTreeNode(child, false);
    }

    /** Starts loading the children, once, and puts them into the model when they are loaded. */
    public void load(DefaultTreeModel model) {
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        new SwingWorker<List<?>, Void>() {
            @Override
            protected List<?> doInBackground() throws Exception {
                return loadChildren();
            }

            @Override
            protected void done() {
                removeAllChildren();
                try {
                    for (Object child : get()) {
                        add(createChildNode(child));
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Could not load the children of " + getUserObject(), ex);
                }
                model.nodeStructureChanged(UILoadingTreeNode.this);
            }
        }.execute();
    }
}
