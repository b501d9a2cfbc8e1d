/*
 * Builds the menu actions for a selection of several vertices and edges: a copy and paste group
 * first, then appearance and placement groups when at least one vertex is selected, or else only a
 * remove action. Every group gets the inherited editable flag, and breakdown stays off.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * Context menu for several selected vertices and edges.
 */
class MultipleSelectionContextMenu extends AbstractContextMenu {

    MultipleSelectionContextMenu(Selection selection) {
        super(selection);
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Objects");
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point p) {
        List<ModelingAction> actions = new ArrayList<>();
        actions.add(new ModelingActionGroup(buildCopyPasteGroup(true), editable));
        if (getVertexCount() > 0) {
            actions.add(new ModelingActionGroup(buildAppearanceActions(), editable));
            actions.add(new ModelingActionGroup(buildPlacementActions(), editable));
        } else {
            // With no vertex selected, the remove action is wrapped in a one-item list so it still
            // forms a group of its own.
            List<ModelingAction> remove = new ArrayList<>();
            remove.add(createRemoveAction());
            actions.add(new ModelingActionGroup(remove, editable));
        }
        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled() {
        // a breakdown details one symbol or edge
        return false;
    }
}
