/*
 * Handles a click on a repository's load button by opening a popup where the repository's
 * permission groups are chosen. The click starts fetching the groups currently on the repository.
 * Once that fetch and the group selector's own loading are both done, those groups are preselected
 * and the popup is shown on the event thread. On confirmation the popup compares the selection
 * with the fetched groups, asks before any removal, and sends additions and removals to the model
 * through updateGroups.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class GroupPermissionGroupButtonListener implements ActionListener
{
    private final UILoadButton invokerButton;
    private final MTStore store;
    private final ServerUsersModel model;
    private final MTRepository repository;
    
    
    public GroupPermissionGroupButtonListener(UILoadButton invoker, MTStore store, ServerUsersModel model, MTRepository repository)
    {
        this.invokerButton = invoker;
        this.store = store;
        this.model = model;
        this.repository = repository;
    }
    
    @Override
    public void actionPerformed(ActionEvent l)
    {
        // Cleared only in the completion handler below, on success and on failure alike.
        invokerButton.setLoading(true);
        
        GroupUserAccessPanel accessPanel = new GroupUserAccessPanel(store, model,
                Babel.getInstance().getLanguageBundle().getString("RepoAccess"),
                Babel.getInstance().getLanguageBundle().getString("AddPermGroup"),
                repository);
        
        Window window = SwingUtilities.getWindowAncestor(invokerButton);
        CompletableFuture<Collection<MTPermissionGroup>> initialSelectedGroups = model.getPermissionGroupsBy(repository);
        
        UIPopup popup = new UIPopup(window, true, true)
        {
            // Filled by isInputValid and read by onConfirm, so onConfirm depends on validation
            // having run first; both start null.
            Set<MTPermissionGroup> groupsToRemove;
            Set<MTGroup> groupsToAdd;

            @Override
            protected void onConfirm()
            {
                updateGroups(groupsToAdd, groupsToRemove).whenCompleteAsync((Void result, Throwable exception) ->
                {
                    accessPanel.getGroupSelector().setNoneSelected();
                    
                    if(exception != null)
                        throw new RuntimeException(exception);
                }, SwingUtilities::invokeLater);
            }

            @Override
            protected void onCancel()
            {
                accessPanel.getGroupSelector().setNoneSelected();
            }

            @Override
            protected void onHide()
            {
                accessPanel.getGroupSelector().setNoneSelected();
            }

            @Override
            protected boolean isInputValid()
            {
                try
                {
                    // Rebuilt on every validation, so a retry after a refused warning starts
                    // fresh. Example: fetched {A, B} and selected {B, C} give groupsToAdd {C} and
                    // groupsToRemove {A}, and the warning reports 1.
                    groupsToAdd = new HashSet<>();
                    groupsToRemove = new HashSet<>();
                    // The popup is only shown after initialSelectedGroups has completed, so by
                    // then get() returns at once.
                    Collection<MTPermissionGroup> initialGroups = initialSelectedGroups.get();
                    Collection<MTPermissionGroup> selectedGroups = accessPanel.getGroupSelector().getSelectedContent();
                    
                    for(MTPermissionGroup group : selectedGroups)
                        if (!initialGroups.contains(group))
                            groupsToAdd.add(group);
                    
                    for(MTPermissionGroup g : initialGroups)
                        if (!selectedGroups.contains(g))
                            groupsToRemove.add(g);
                    
                    if(groupsToRemove.isEmpty())
                        return true;
                    else
                    {
                        setHideable(false);
                        int userChoice = JOptionPane.showConfirmDialog(this, String.format(
                            Babel.getInstance().getLanguageBundle().getString("PermissionGroup.WarningDialog.RemoveGroupsFromRepo"),
                            groupsToRemove.size()), Babel.getInstance().getLanguageBundle().getString("Warning"), JOptionPane.YES_NO_OPTION);
                        setHideable(true);
                        // With YES_NO_OPTION a Yes answer is YES_OPTION, which equals OK_OPTION
                        // (both 0); No or closing the question makes validation fail.
                        return userChoice == JOptionPane.OK_OPTION;
                    }
                }
                catch (InterruptedException | ExecutionException ex)
                {
                    throw new RuntimeException(ex);
                }
            }

        };
        popup.add(accessPanel.getGroupSelectorPanel());
        popup.setCloseOnValidationError(false);
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);

        // Waiting on the selector's load worker on a pool thread makes setPreSelected run only
        // after the selector has loaded; a failure of either wait reaches the handler as its
        // exception.
        initialSelectedGroups.thenApplyAsync((Collection<MTPermissionGroup> groups) ->
        {
            try
            {
                (accessPanel.getGroupSelector()).getLoadWorker().get();
                return groups;
            }
            catch (InterruptedException | ExecutionException ex)
            {
                throw new RuntimeException(ex);
            }
        }).whenCompleteAsync((Collection<MTPermissionGroup> groups, Throwable exception) ->
        {
            invokerButton.setLoading(false);
            if (exception != null)
                Exceptions.rethrowExceptionOnEDT(exception);
            else
            {
                accessPanel.getGroupSelector().setPreSelected(groups);
                popup.show(invokerButton, invokerButton.getWidth() / 8, invokerButton.getHeight(), true);
            }
        }, SwingUtilities::invokeLater);
    }
    
    
    /**
     * Picks one of four cases: only additions, only removals, both, or neither, which returns an
     * already completed future. With both, removals start only after additions complete, through
     * thenCompose. Example: add {C} and remove {A} take the third branch.
     */
    private CompletableFuture<Void> updateGroups(Collection<MTGroup> groupsToAdd, Collection<MTPermissionGroup> groupsToRemove)
    {
        if(! groupsToAdd.isEmpty() && groupsToRemove.isEmpty())
            return model.addPermissionGroups(repository, groupsToAdd);
        else if(! groupsToRemove.isEmpty() && groupsToAdd.isEmpty())
            return model.removePermGroups(repository, groupsToRemove);
        else if (!groupsToAdd.isEmpty())
            return model.addPermissionGroups(repository, groupsToAdd)
                .thenCompose((Void notUsed) ->
                        model.removePermGroups(repository, groupsToRemove));
        return CompletableFuture.completedFuture(null);
    }
    
}
