/*
 * Permission-group variant of the accessor dialog: it replaces the manage-users check with a plain
 * count of repositories losing the groups and routes add and remove calls to the model's
 * permission-group operations. It keeps its own references to the model and the typed group list
 * because the parent's fields are private.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;

public class AddPermGroupsDialog extends AddAccessorsDialog {
    private final ServerUsersModel model;
    private final List<MTPermissionGroup> groups;

    public AddPermGroupsDialog(ServerUsersModel model, List<MTPermissionGroup> groups, List<MTRepository> repositories) {
        super(model, MTPermissionGroup.class, groups, repositories);
        this.model = model;
        this.groups = groups;
    }

    @Override
    protected boolean isInputValid() {
        // Any removal at all triggers a Yes/No prompt showing how many repositories are affected;
        // only Yes accepts.
        Collection<MTRepository> removed = getRemovedRepos();

        if (!removed.isEmpty()) {
            setHideable(false);
            int userChoice = JOptionPane.showConfirmDialog(this,
                    String.format(Babel.getInstance().getLanguageBundle()
                            .getString("PermissionGroup.WarningDialog.RemoveGroupFromRepos"),
                            removed.size()),
                    Babel.getInstance().getLanguageBundle().getString("Warning"), JOptionPane.YES_NO_OPTION);
            setHideable(true);

            return userChoice == JOptionPane.OK_OPTION;
        }

        return true;
    }

    @Override
    protected CompletableFuture<Void> saveToRepos(Collection<MTRepository> repositories) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // Copying into a List<MTGroup> widens the element type for addPermissionGroups; the same
        // list is reused for every repository.
        List<MTGroup> permGroups = new ArrayList<>(groups);
        for (MTRepository repository : repositories) {
            futures.add(model.addPermissionGroups(repository, permGroups));
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    @Override
    protected CompletableFuture<Void> removeRepos(Collection<MTRepository> repositories) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (MTRepository repository : repositories) {
            // Each group is first converted into the repository's own permission group before
            // removal.
            List<MTPermissionGroup> toRemove = new ArrayList<>();

            for (MTPermissionGroup group : groups) {
                toRemove.add(repository.createPermissionGroup(group));
            }

            // toRemove is empty only when groups is empty; in that case the model is not called
            // for that repository.
            if (!toRemove.isEmpty())
                futures.add(model.removePermGroups(repository, toRemove));
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }
}
