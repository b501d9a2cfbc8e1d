package galvovan.repository.manager;

import java.util.EventObject;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * An event fired by a {@link RepositorySourceModel} when one of its
 * repositories is removed, renamed, converted, or changes status or progress.
 * The type is 0 removed, 1 renamed, 2 converted, 3 status changed and
 * 4 progress changed.
 */
public class RepositorySourceModelEvent extends EventObject {

    private final int type;
    private final MTRepositoryConnection repository;
    private final String oldName;

    public RepositorySourceModelEvent(Object source, int type, MTRepositoryConnection repository) {
        this(source, type, repository, null);
    }

    public RepositorySourceModelEvent(Object source, int type, MTRepositoryConnection repository, String oldName) {
        super(source);
        this.type = type;
        this.repository = repository;
        this.oldName = oldName;
    }

    public int getType() {
        return type;
    }

    public MTRepositoryConnection getRepository() {
        return repository;
    }

    /**
     * @return the name the repository had before it was renamed, or null
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * @return the current name of the repository
     */
    public String getNewName() {
        return repository.getName();
    }
}
