package se.pelrabex.extensions.store.query;

import java.util.Collection;

import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;

/**
 * A query on the models of a workspace. Each method returns the narrowed query.
 */
public interface MTModelQuery {

    /** Selects the models with the given ids. */
    MTModelQuery select(Collection<Long> ids);

    /** Selects all models of the workspace. */
    MTModelQuery selectAll();

    /** Keeps only the selected models that are in one of the given workflow states. */
    MTModelQuery withWorkflowStates(WorkflowState... states);

    /** Keeps only the selected models of one of the given types. */
    MTModelQuery withTypes(ModelType... types);

    /** Runs the query. */
    MTQueryResult execute();
}
