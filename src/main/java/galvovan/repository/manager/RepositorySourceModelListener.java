package galvovan.repository.manager;

import java.util.EventListener;

/**
 * Listens to the changes of the repositories of a {@link RepositorySourceModel}.
 */
public interface RepositorySourceModelListener extends EventListener {

    void repositoryRenamed(RepositorySourceModelEvent evt);

    void repositoryRemoved(RepositorySourceModelEvent evt);

    void repositoryConverted(RepositorySourceModelEvent evt);

    void repositoryStatusChanged(RepositorySourceModelEvent evt);

    void repositoryProgressChanged(RepositorySourceModelEvent evt);
}
