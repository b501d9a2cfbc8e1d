package se.pelrabex.mt.ui;

import java.util.EventListener;

import javax.swing.tree.TreePath;

/**
 * Told when a drill-down list starts showing the children of another node.
 */
public interface UIViewingNodeChangedListener extends EventListener {

    /**
     * @param newViewingNode the node whose children are now shown
     * @param pathToViewingNode the path from the root to that node
     */
    void viewingNodeChanged(Object newViewingNode, TreePath pathToViewingNode);
}
