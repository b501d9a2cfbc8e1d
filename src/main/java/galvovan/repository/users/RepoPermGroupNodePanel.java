package galvovan.repository.users;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * Panel shown when the PERM_GROUP node from the repository tree is
 * selected
 *
 */
public class RepoPermGroupNodePanel extends BaseRepoPanel {
    /**
     * Shows the shared repository panel with type PERM_GROUP; all behaviour is in BaseRepoPanel.
     */
    public RepoPermGroupNodePanel(final MTRepository repository,
                                  final MTStore store,
                                  final ServerUsersModel model) {
        super(repository, store, model, Type.PERM_GROUP);
    }
}
