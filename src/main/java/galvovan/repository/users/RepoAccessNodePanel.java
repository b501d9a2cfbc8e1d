package galvovan.repository.users;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * Panel shown when the repository access node from the repository tree is
 * selected
 *
 */
public class RepoAccessNodePanel extends BaseRepoPanel {
    /**
     * Shows the shared repository panel with type REPO_ACCESS; all behaviour is in BaseRepoPanel.
     */
    public RepoAccessNodePanel(final MTRepository repository,
                               final MTStore store,
                               final ServerUsersModel model) {
        super(repository, store, model, Type.REPO_ACCESS);
    }
}
