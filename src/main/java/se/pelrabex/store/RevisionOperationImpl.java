package se.pelrabex.store;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;

/**
 * A revision change of a model or symbol in a local repository. A local repository has one user at a
 * time, so the operation always has its locks.
 */
final class RevisionOperationImpl implements MTRevisionOperation {

    private final List<MTModelHeader> models;
    private final Consumer<String> operation;

    RevisionOperationImpl(List<? extends MTModelHeader> models, Consumer<String> operation) {
        this.models = List.copyOf(models);
        this.operation = operation;
    }

    @Override
    public boolean hasLocks() {
        return true;
    }

    @Override
    public Collection<MTModelHeader> getModels() {
        return models;
    }

    @Override
    public void performOperation(String message) {
        operation.accept(message);
    }
}
