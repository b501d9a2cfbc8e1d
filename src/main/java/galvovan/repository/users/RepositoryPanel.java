package galvovan.repository.users;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * Panel that is shown when the user selects a repository from the list of
 * repositories.
 *
 */
public class RepositoryPanel extends BaseRepoPanel {
    /**
     * Shows the shared repository panel with type REPO_ROOT; all behaviour is in BaseRepoPanel.
     */
    public RepositoryPanel(final MTRepository repository,
                           final MTStore store,
                           final ServerUsersModel model) {
        super(repository, store, model, Type.REPO_ROOT);
    }
}
