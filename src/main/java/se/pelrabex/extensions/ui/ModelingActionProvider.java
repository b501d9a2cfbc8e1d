package se.pelrabex.extensions.ui;

import java.awt.Point;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * A plug-in that adds actions to the modeling context menus, to key strokes
 * and double clicks, and to the tools menu.
 */
public interface ModelingActionProvider {

    /** Returns the actions for the tools menu; refresh rebuilds the menu when they change. */
    List<ModelingAction> getToolsActions(Runnable refresh);

    /** Returns the context menu actions for the model, clicked at the point of the view. */
    List<ModelingAction> getActionsForCompleteModel(MTCompleteModel model, JComponent view, Point point);

    /** Returns the context menu actions for the vertex, clicked at the point of the view. */
    List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, JComponent view, Point point);

    /** Returns the context menu actions for the edge, clicked at the point of the view. */
    List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, JComponent view, Point point);

    /**
     * Returns the action run on the model by the key stroke, or by a double
     * click when doubleClick is true (the key stroke is then null), or null
     * when the provider has none.
     */
    ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke keyStroke,
            boolean doubleClick, JComponent view, Point point);

    /**
     * Returns the action run on the vertex by the key stroke, or by a double
     * click when doubleClick is true (the key stroke is then null), or null
     * when the provider has none.
     */
    ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke keyStroke,
            boolean doubleClick, JComponent view, Point point);

    /**
     * Returns the action run on the edge by the key stroke, or by a double
     * click when doubleClick is true (the key stroke is then null), or null
     * when the provider has none.
     */
    ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke keyStroke,
            boolean doubleClick, JComponent view, Point point);

    /** Returns the names of the keyboard shortcuts this provider takes over in the model, or null. */
    Collection<String> getOverriddenShortcuts(MTCompleteModel model);
}
