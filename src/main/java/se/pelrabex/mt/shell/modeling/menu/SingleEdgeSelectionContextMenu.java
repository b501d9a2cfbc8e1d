/*
 * Builds the context menu for a selection of one edge. Actions from every ModelingActionProvider
 * for that edge come first. Groups follow for breakdowns and label editing, for copy-special, and
 * for modifying the edge, and the remove action comes last. The breakdown submenu is a lazy group
 * whose children are built only when loadChildren runs. A center-center routing toggle is added
 * only when the controller has exactly two edge routers and the repository configuration enables
 * it.
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class SingleEdgeSelectionContextMenu extends AbstractContextMenu {
    private final se.pelrabex.extensions.store.MTCompleteEdge edge;

    SingleEdgeSelectionContextMenu( Selection selection ) {
        super( selection );
        // The menu covers only the first edge the selection's iterator yields, cast to
        // MTCompleteEdge; the selection must hold at least one edge.
        edge = (MTCompleteEdge) selection.getEdges().iterator().next();
    }

    @Override
    public String getTitle() {
        return langBundle.getString( "Relation" );
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl( final Point p ) {
        List<ModelingAction> actions = new ArrayList<>();

        for( final ModelingActionProvider provider : ExtensionFramework.getServices( ModelingActionProvider.class ) ) {
            for( ModelingAction action : provider.getActionsForCompleteEdge( edge, controller.getViewComponent(), p ) ) {
                // As in the other menus, each provider action carries the model's default error
                // handler under "error-handler".
                action.getSwingAction().putValue( "error-handler", controller.getModel().getDefaultErrorHandler() );
                actions.add( action );
            }
        }

        // These two groups take the inherited editable flag, while the modify group below is built
        // with false.
        actions.add( new ModelingActionGroup( buildBreakDownAndPropertiesGroup( p ), editable ) );
        actions.add( new ModelingActionGroup( buildCopySpecialGroup(), editable ) );

        ModelingActionGroup modifyGroup = new ModelingActionGroup( false );
        modifyGroup.addModelingAction( createAppearanceAction( p ) );
        modifyGroup.addModelingAction( createClearEdge( p ) );
        modifyGroup.addModelingAction( createSwitchEdgeTypeAction( p ) );
        modifyGroup.addModelingAction( createReverse( p ) );
        modifyGroup.addModelingAction( createShowArrow( p ) );
        modifyGroup.addModelingAction( new ModelingAction( createLabelRotationToggle( p ) ) );
        // The toggle switches between two routers, so it is offered only when exactly two are
        // registered.
        if( controller.getEdgeRouters().size() == 2 ) {
            RepositoryConfiguration conf = ExtensionFramework.getService( RepositoryConfiguration.class );
            if( conf.isCenterCenterRelationsEnabled() ) {
                modifyGroup.addModelingAction( createCenterCenterAction( controller.getEdgeRouters() ) );
            }
        }
        actions.add( modifyGroup );
        actions.add( createRemoveAction() );
        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled() {
        return true;
    }

    private List<ModelingAction> buildBreakDownAndPropertiesGroup( final Point location ) {
        List<ModelingAction> actions = new ArrayList<>();

        // Breakdowns are left out while the edge's model is in the DRAFT or NEW workflow state;
        // every other state gets the breakdown submenu.
        if( edge.getModel().getWorkflowState() != WorkflowState.DRAFT && edge.getModel().getWorkflowState() != WorkflowState.NEW ) {
            actions.add( createBreakdownsAction() );
        }

        // The label action is always present; controller.isEditableOrRevisionLocked() is passed
        // through for its state.
        actions.add( createEditLabelAction( location, controller.isEditableOrRevisionLocked() ) );

        return actions;
    }

    private ModelingAction createBreakdownsAction() {
        Icon icon = new HiDpiIcon( URLS.createURL( "icon:t24/nav_down.png" ) );
        return new LazyModelingActionGroup( langBundle.getString( "Breakdowns.title" ), icon, true ) {
            @SuppressWarnings("CollectionReplaceableByStatelessStream")
            public List<ModelingAction> loadChildren() throws Exception {
                List<ModelingAction> result = new ArrayList<>();
                ModelingActionGroup modelsGroup = new se.pelrabex.extensions.ui.ModelingActionGroup(true);
                List<MTModelHeader> breakdowns = edge.findBreakdownHeaders();
                // Sorting with ModelHeaderComparator puts prefixed models first, then orders by
                // title and UUID.
                breakdowns.sort( new ModelHeaderComparator() );
                for( MTModelHeader model : breakdowns ) {
                    // The model that contains the edge is skipped, so it never lists itself as its
                    // own breakdown.
                    if( !model.equals( edge.getModel() ) ) {
                        modelsGroup.addModelingAction( createModelBreakdownAction( edge, model, SingleEdgeSelectionContextMenu.this.editable ) );
                    }
                }

                // The existing-models group is added only when a header other than the edge's own
                // model remained, so no empty section appears.
                if( !modelsGroup.getChildren().isEmpty() ) {
                    result.add( modelsGroup );
                }

                // The group for creating a new breakdown is always appended, limited to the models
                // that the repository configuration allows.
                result.add( createNewBreakdownActionGroup( SingleEdgeSelectionContextMenu.this.editable, RepositoryConfigurationDudemeister.instance().getAllowedModels() ) );
                return result;
            }
        };
    }

    private ModelingAction createClearEdge( final Point p ) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                controller.clearSelectedEdge( p );
            }
        };
        // The click point p is passed to the controller together with the action; the item's state
        // follows controller.isEditableOrRevisionLocked().
        populateAction( action, langBundle.getString( "Clear_control_points" ), langBundle.getString( "Remove_all_control_points_from_selected_edges" ), "graph_connection_delete.png", KeyboardShortcut.CLEAR_CONTROL_POINTS, controller.isEditableOrRevisionLocked() );

        return new ModelingAction( action );
    }
    
    private ModelingAction createCenterCenterAction(Set<EdgeRouter> routers) {
        // Both routers are looked up by their IDs among the routers passed in; an ID with no match
        // yields null.
        EdgeRouter defaultRouter = routers.stream().filter(r -> "se.pelrabex.mt.router.def.router".equals(r.getID())).findAny().orElse(null);
        EdgeRouter centerRouter = routers.stream().filter(r -> "net.steamingbeans.ccedgerouter.router".equals(r.getID())).findAny().orElse(null);
                
        // The edge counts as center-center when its current router has the same ID as the center
        // router.
        boolean isCenter = edge.getEdgeRouter().getID().equals(centerRouter.getID());
        Action action = new AbstractAction("Center-center", new HiDpiIcon( URLS.createURL( "icon:t24/vector_line.png" ) )) {
            @Override
            public void actionPerformed( ActionEvent ev ) {
                // The state is captured when the menu is built. For example, an edge that uses the
                // center router switches to the default router, and any other edge switches to the
                // center router.
                controller.setEdgeRouterOnSelectedEdge(isCenter ? defaultRouter : centerRouter);
            }
        };
        // A center-routed edge shows as checked through SELECTED_KEY; any other edge leaves the
        // key null.
        action.putValue("SwingSelectedKey", isCenter ? Boolean.TRUE : null);
        return new ModelingAction( action );
    }

    private ModelingAction createAppearanceAction( final Point p ) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                controller.editEdgeAppearance( p );
            }
        };

        populateAction( action, langBundle.getString( "Appearance" ) + "...", null, "painters_palette.png", null, controller.isEditableOrRevisionLocked() );
        return new ModelingAction( action );
    }
}
