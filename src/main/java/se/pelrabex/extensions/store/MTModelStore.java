package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;

/**
 * The models and edges of the current repository, reached through {@link MTStore#getModelStore()}:
 * look-ups by ID, breakdowns, workflow roles and listeners on changes.
 */
public interface MTModelStore {

    /** Returns the model with the given ID, or null when there is none. */
    MTModel findModel(long id);

    /** Returns the models with the given IDs, in a list the caller may change. */
    List<MTModel> findModels(List<Long> ids);

    /** Returns the headers of the models with the given IDs. */
    List<MTModelHeader> findModelHeaders(List<Long> ids);

    /** Returns the headers of the edges with the given IDs. */
    List<MTEdgeHeader> findEdgeHeaders(List<Long> ids);

    /** Makes the model a breakdown of the symbol. */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    /** Makes the model a breakdown of the edge. */
    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    /** Removes the model from the breakdowns of the symbol. */
    void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    /** Removes the model from the breakdowns of the edge. */
    void removeBreakdown(MTModelHeader model, MTEdgeHeader edge);

    /** Sets the maintainers of each model in the map to the users mapped to it. */
    void setMaintainers(Map<MTModelHeader, Set<? extends MTUserHeader>> maintainers);

    /** Sets the reviewers of each model in the map to the users mapped to it. */
    void setReviewers(Map<MTModelHeader, Set<? extends MTUserHeader>> reviewers);

    /** Sets the approvers of each model in the map to the users mapped to it. */
    void setApprovers(Map<MTModelHeader, Set<? extends MTUserHeader>> approvers);

    /** Sets the subscribers of each model in the map to the subscribers mapped to it. */
    void setSubscribers(Map<MTModelHeader, Set<MTSubscriber>> subscribers);

    /** Adds a listener told when models are created, changed, removed or get new revisions. */
    void addMTModelStoreListener(MTModelStoreListener listener);

    /** Removes a model store listener. */
    void removeMTModelStoreListener(MTModelStoreListener listener);

    /** Adds a listener told when the maintainers, reviewers or approvers of models change. */
    void addWorkflowRoleListener(WorkflowRoleListener listener);

    /** Removes a workflow role listener. */
    void removeWorkflowRoleListener(WorkflowRoleListener listener);
}
