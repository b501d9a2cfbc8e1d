/*
 * Checks WorkflowTransitionModel.getNextState, which gives the state a user may move a model to,
 * or an empty Optional. Users and models are dynamic proxies. A user answers its ID, its admin
 * flag and identity equality, and a model answers its state and its sets of maintainers, reviewers
 * and approvers. The cases cover who may advance a model that is editable or under review, and how
 * empty reviewer or approver sets shorten the path to approved.
 */
package se.pelrabex.mt.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * The workflow transitions by role.
 */
class WorkflowTransitionModelTest {

    /**
     * Equality is by identity while the hash is by ID, so a set finds a user only through the very
     * same proxy object.
     */
    private static MTUserHeader user(String id, boolean admin) {
        return (MTUserHeader) Proxy.newProxyInstance(MTUserHeader.class.getClassLoader(), new Class<?>[] {MTUserHeader.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getUserId" -> id;
                    case "isAdmin" -> admin;
                    case "equals" -> p == a[0];
                    case "hashCode" -> id.hashCode();
                    default -> null;
                });
    }

    private static MTCompleteModel model(WorkflowState state, Set<MTUserHeader> maintainers, Set<MTUserHeader> reviewers,
            Set<MTUserHeader> approvers) {
        // Only these four methods answer; every other call on the model gets null.
        return (MTCompleteModel) Proxy.newProxyInstance(MTCompleteModel.class.getClassLoader(),
                new Class<?>[] {MTCompleteModel.class}, (p, m, a) -> switch (m.getName()) {
                    case "getWorkflowState" -> state;
                    case "getMaintainers" -> maintainers;
                    case "getReviewers" -> reviewers;
                    case "getApprovers" -> approvers;
                    default -> null;
                });
    }

    @Test
    void maintainerSendsForReviewReviewerForApproval() {
        MTUserHeader maintainer = user("m", false);
        MTUserHeader reviewer = user("r", false);
        MTUserHeader approver = user("a", false);
        MTUserHeader other = user("o", false);

        MTCompleteModel editable = model(WorkflowState.EDITABLE, Set.of(maintainer), Set.of(reviewer), Set.of(approver));
        assertEquals(Optional.of(WorkflowState.UNDER_REVIEW), WorkflowTransitionModel.getNextState(editable, maintainer));
        // A user who is in none of the sets gets no next state.
        assertEquals(Optional.empty(), WorkflowTransitionModel.getNextState(editable, other));

        MTCompleteModel review = model(WorkflowState.UNDER_REVIEW, Set.of(maintainer), Set.of(reviewer), Set.of(approver));
        assertEquals(Optional.of(WorkflowState.UNDER_APPROVAL), WorkflowTransitionModel.getNextState(review, reviewer));
        // Once the model is under review, the maintainer may no longer move it on.
        assertEquals(Optional.empty(), WorkflowTransitionModel.getNextState(review, maintainer));
        // An admin who is in none of the sets may still move a model under review on to approval.
        assertEquals(Optional.of(WorkflowState.UNDER_APPROVAL),
                WorkflowTransitionModel.getNextState(review, user("admin", true)));
    }

    @Test
    void withoutApproversTheReviewerApproves() {
        MTUserHeader reviewer = user("r", false);
        MTCompleteModel review = model(WorkflowState.UNDER_REVIEW, Set.of(user("m", false)), Set.of(reviewer), Set.of());
        // With no approvers, the reviewer's step goes straight to APPROVED.
        assertEquals(Optional.of(WorkflowState.APPROVED), WorkflowTransitionModel.getNextState(review, reviewer));
    }

    @Test
    void withoutReviewersAndApproversAModelIsApprovedAtOnce() {
        MTUserHeader maintainer = user("m", false);
        MTCompleteModel editable = model(WorkflowState.EDITABLE, Set.of(maintainer), Set.of(), Set.of());
        // With no reviewers and no approvers, the maintainer's step from editable goes straight to
        // APPROVED.
        assertEquals(Optional.of(WorkflowState.APPROVED), WorkflowTransitionModel.getNextState(editable, maintainer));
        // A draft whose role sets are all empty still moves to NEW for a user who is in none of
        // them.
        MTCompleteModel draft = model(WorkflowState.DRAFT, Set.of(), Set.of(), Set.of());
        assertEquals(Optional.of(WorkflowState.NEW), WorkflowTransitionModel.getNextState(draft, maintainer));
    }
}
