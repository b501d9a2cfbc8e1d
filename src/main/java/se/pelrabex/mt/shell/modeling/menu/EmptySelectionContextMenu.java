/*
 * Builds the context menu shown when the modeling view has an empty selection, so its actions
 * apply to the whole model. Actions from every registered ModelingActionProvider come first. Three
 * groups follow: properties, then paste and paste-as-copy, then the favorites toggle. The third
 * group also gets the lock action when the model is editable and the store is remote. The
 * controller, language bundle and selection used here come from AbstractContextMenu.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.features.Features;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.shell.helper.FavoriteModels;
import se.pelrabex.mt.shell.modeling.impl.EditLockDialog;

class EmptySelectionContextMenu extends AbstractContextMenu {
    EmptySelectionContextMenu(Selection selection) {
        super(selection);
    }

    @Override
    public String getTitle() {
        return langBundle.getString( "Model" );
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(final Point p) {
        final List<ModelingAction> actions = new ArrayList<>();
        Features features = ExtensionFramework.getService( Features.class );

        // Provider actions keep the order in which the framework returns the services and
        // providers, and they sit above the built-in groups.
        for( final ModelingActionProvider provider : ExtensionFramework.getServices( ModelingActionProvider.class ) ) {
            for( ModelingAction action : provider.getActionsForCompleteModel( controller.getModel().getModelData(), controller.getViewComponent(), p ) ) {
                // Each provider action gets the model's default error handler under the
                // "error-handler" key, so the handler travels with the Swing action when it runs.
                action.getSwingAction().putValue( "error-handler", controller.getModel().getDefaultErrorHandler() );
                actions.add( action );
            }
        }

        // Each group is added to the list before it is filled; the list holds the group object
        // itself, so the actions added afterwards still appear in the menu.
        ModelingActionGroup firstGroup = new se.pelrabex.extensions.ui.ModelingActionGroup(true);
        actions.add( firstGroup );

        firstGroup.addModelingAction( createPropertiesAction( true ) );

        ModelingActionGroup secondGroup = new se.pelrabex.extensions.ui.ModelingActionGroup(true);
        actions.add( secondGroup );

        secondGroup.addModelingAction( createPasteAction() );
        secondGroup.addModelingAction( createPasteAsCopyAction() );

        ModelingActionGroup thirdGroup = new se.pelrabex.extensions.ui.ModelingActionGroup(true);
        actions.add( thirdGroup );

        thirdGroup.addModelingAction( toggleAddModelToOrRemoveFromFavorites() );

        // Locking is offered only when both conditions hold; a local store or a read-only model
        // gets no lock entry.
        if( controller.isEditable() && ExtensionFramework.getStore().isRemote() ) {
            thirdGroup.addModelingAction( createLockAction( p ) );
        }

        return actions;
    }

    /**
     * The favorite state is read once, when the menu is built, and the closure keeps that
     * snapshot. For example, if the model is already a favorite, choosing the item removes it; if
     * not, choosing it adds it.
     */
    private ModelingAction toggleAddModelToOrRemoveFromFavorites() {
        se.pelrabex.extensions.store.MTCompleteModel model = selection.getModel();
        String modelUUID = model.getUUID();
        boolean isFavorite = FavoriteModels.isFavorite(modelUUID);
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(isFavorite)
                    FavoriteModels.removeModelFromFavorites(modelUUID);
                else
                    FavoriteModels.addModelToFavorites(modelUUID);
            }
        };
        populateAction(action, langBundle.getString("ToolbarActions.addToFavorites"), null, "star2.png", null, true);
        // Action.SELECTED_KEY is "SwingSelectedKey", so a favorite shows as checked; for a
        // non-favorite the key is set to null instead of FALSE.
        action.putValue("SwingSelectedKey", isFavorite ? Boolean.TRUE : null);
        return new ModelingAction(action);
    }

    /**
     * The empty-selection menu offers no breakdowns, unlike the single-edge menu.
     */
    @Override
    protected boolean isBreakdownEnabled() {
        return false;
    }

    private ModelingAction createPasteAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                controller.paste();
            }
        };

        // Paste availability comes from controller.canPaste() at the moment the menu is built, not
        // when the item is clicked.
        populateAction( action, langBundle.getString( "Paste" ), null, "clipboard_paste.png", KeyboardShortcut.PASTE, controller.canPaste() );
        return new ModelingAction( action );
    }

    private ModelingAction createLockAction( final Point p ) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The dialog's parent is the window that holds the view component, cast to JFrame,
                // and the dialog is centered on that window.
                JFrame parent = (JFrame) SwingUtilities.getWindowAncestor( controller.getViewComponent() );
                EditLockDialog ui = new EditLockDialog( controller.getModel().getLockState(), parent );
                ui.setLocationRelativeTo( parent );
                ui.setVisible( true );
            }
        };
        populateAction( action, langBundle.getString( "ToolbarActions.lockModel" ), null, "lock3.png", null, true );

        return new ModelingAction( action );
    }

    private ModelingAction createPasteAsCopyAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                controller.pasteAsCopy();
            }
        };

        // Paste-as-copy shares the paste check, so the two entries can be chosen under the same
        // condition.
        populateAction( action, langBundle.getString( "Paste_as_copy" ), null, "clipboard_add.png", KeyboardShortcut.PASTE_AS_COPY, controller.canPaste() );

        return new ModelingAction( action );
    }

}
