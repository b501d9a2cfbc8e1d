/*
 * Opens a popup for editing which users and groups can access one repository, starting from a
 * button click. The click puts the button into its loading state and builds a GroupUserAccessPanel
 * and an anonymous UIPopup. It then fetches the repository's accessors from the model and waits
 * for the selector's load worker. Back on the Swing event thread it preselects those accessors and
 * shows the popup. On confirm, the popup compares the selection with the model's initial users and
 * groups, and onConfirm hands the resulting add and remove sets to model.updateAccessors.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class GroupUserRepoAccessButtonListener implements ActionListener {

    /**
     * Constructor arguments, kept so that every click can build a fresh panel and popup for the
     * same repository.
     */
    private final UILoadButton invokerButton;
    private final MTStore store;
    private final ServerUsersModel model;
    private final MTRepository repository;

    public GroupUserRepoAccessButtonListener(final UILoadButton invoker, final MTStore store, final ServerUsersModel model, final MTRepository repository) {
        this.invokerButton = invoker;
        this.store = store;
        this.model = model;
        this.repository = repository;
    }

    /**
     * Each click creates a new panel and popup. The button stays in its loading state until the
     * accessor load finishes, whether it succeeds or fails.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Disable button, show progress wheel until everything is done (invoked at end)
        invokerButton.setLoading(true);

        // Group+user selector for the repository's accessors
        final GroupUserAccessPanel accessPanel = new GroupUserAccessPanel(store, model, Babel.getInstance().getLanguageBundle().getString("RepoAccess"),
                Babel.getInstance().getLanguageBundle().getString("AddPermGroup"), repository);

        // The popup is given the window that holds the button, so it is tied to that window rather
        // than floating free.
        final Window window = SwingUtilities.getWindowAncestor(invokerButton);
        final UIPopup popup = new UIPopup(window, true, true) {
            // The four sets are fields of the popup so that isInputValid can fill them and
            // onConfirm can read the last values it produced. Each validation replaces all four
            // with new sets.
            Set<MTGroup> groupsToAdd;
            Set<MTUser> usersToAdd;
            Set<MTAccessGroup> groupsToRemove;
            Set<MTUser> usersToRemove;

            @Override
            protected void onConfirm() {
                // The update runs asynchronously, and its completion callback runs on the event
                // thread through the invokeLater executor. The selection is cleared on success and
                // on failure, and a failure is rethrown on the event thread.
                model.updateAccessors(repository, usersToAdd, usersToRemove, groupsToAdd, groupsToRemove)
                        .whenCompleteAsync((result, exception) -> {
                            // Reset list selection
                            accessPanel.getGroupUserSelector().setNoneSelected();
                            if (exception != null) {
                                Exceptions.rethrowExceptionOnEDT(exception);
                            }
                        }, SwingUtilities::invokeLater);
            }

            // Diffs the current selection against the initial access. For example, initial users
            // {A} and groups {G} with selection {A, H}, where H is a group, give groupsToAdd {H}
            // and groupsToRemove {G}, with nothing for users. Selected items that are neither
            // groups nor users are ignored.
            protected boolean isInputValid() {
                // Initial access of the repository
                final Collection<MTUser> initialUsers = model.getInitialUsers(repository);
                final Collection<MTAccessGroup> initialGroups = model.getInitialGroups(repository);

                // Update collections for add/remove by comparing initial groups/users vs current selection
                groupsToAdd = new HashSet<>();
                usersToAdd = new HashSet<>();
                groupsToRemove = new HashSet<>();
                usersToRemove = new HashSet<>();

                // The selection is copied into a list, which the removal loops below search with
                // contains.
                final List<Object> selected = new ArrayList<>(accessPanel.getGroupUserSelector().getSelectedContent());

                // Selected groups & users that had no access initially are added
                for (final Object o : selected) {
                    if (o instanceof MTGroup && !initialGroups.contains((MTGroup) o)) {
                        groupsToAdd.add((MTGroup) o);
                    } else if (o instanceof MTUser && !initialUsers.contains((MTUser) o)) {
                        usersToAdd.add((MTUser) o);
                    }
                }

                // Initial groups no longer selected are removed
                for (final MTAccessGroup g : initialGroups) {
                    if (!selected.contains(g)) {
                        groupsToRemove.add(g);
                    }
                }

                // Initial users no longer selected are removed
                for (final MTUser u : initialUsers) {
                    if (!selected.contains(u)) {
                        usersToRemove.add(u);
                    }
                }

                // The error dialog is modal, so setHideable(true) runs only after the user
                // dismisses it. Returning false, combined with setCloseOnValidationError(false),
                // leaves the popup open so the selection can be corrected.
                if (model.isRemovingManageUsersPrivilege(repository, usersToRemove, groupsToRemove)) {
                    setHideable(false);
                    JOptionPane.showMessageDialog(accessPanel.getGroupUserSelectorPanel(),
                            Babel.getInstance().getLanguageBundle().getString("RepoAccess.ForbiddenDialog.RemoveManageUsers"),
                            Babel.getInstance().getLanguageBundle().getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                    setHideable(true);
                    return false;
                }

                return true;
            }

            // Cancelling and hiding both clear the selection, so the next popup starts from the
            // preselection alone.
            protected void onCancel() {
                accessPanel.getGroupUserSelector().setNoneSelected();
            }

            protected void onHide() {
                accessPanel.getGroupUserSelector().setNoneSelected();
            }
        };
        popup.add(accessPanel.getGroupUserSelectorPanel());
        popup.setCloseOnValidationError(false);
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);

        // thenApplyAsync runs on the common fork-join pool and blocks there until the selector's
        // load worker has finished, so the preselection is applied to loaded content. Checked
        // failures are wrapped in RuntimeException so they reach the exception argument of
        // whenCompleteAsync.
        model.getAccessorsBy(repository)
                .thenApplyAsync(accessors -> {
                    try {
                        accessPanel.getGroupUserSelector().getLoadWorker().get();
                        return accessors;
                    } catch (final InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }

                }).whenCompleteAsync((accessors, exception) -> {
            invokerButton.setLoading(false);
            if (exception != null) {
                Exceptions.rethrowExceptionOnEDT(exception);
            } else {
                // Each accessor becomes its user when isUser() is true and otherwise its group;
                // the resulting set becomes the preselection.
                accessPanel.getGroupUserSelector().setPreSelected(accessors.stream().map(accessor -> {
                    if (accessor.isUser()) {
                        return accessor.getUser();
                    } else {
                        return accessor.getGroup();
                    }
                }).collect(Collectors.toSet()));

                // Anchors the popup below the button, offset by an eighth of its width. For a
                // button 80 by 24, integer division gives x = 10 and y = 24.
                popup.show(invokerButton, invokerButton.getWidth() / 8, invokerButton.getHeight(), true);
            }
        }, SwingUtilities::invokeLater);
    }
}
