package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.WorkflowState;

/**
 * Listens on changes of the users that hold a workflow role (maintainer, reviewer, approver) of models.
 */
@FunctionalInterface
public interface WorkflowRoleListener extends EventListener {

    /**
     * A workflow role of models.
     */
    enum Role {
        MAINTAINER, REVIEWER, APPROVER
    }

    /** Called when the holders of the given role have changed for models in the given workflow state. */
    void workflowRoleChanged(WorkflowState state, Role role);
}
