/*
 * Holds the workflow rules as static helpers. getNextState picks the single state a user may move
 * a model to, from the model's current state, the user's admin flag and membership, and whether
 * the model has reviewers or approvers. shouldAddTextBox decides whether a transition takes a
 * message. createWorkflowAction builds a labelled Swing action that runs either the state-setting
 * runnable or the open-in-Approve runnable. The last two agree: each transition routed to Approve
 * is also one where shouldAddTextBox returns false.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;

public class WorkflowTransitionModel {

    /**
     * Returns empty when this user may not move the model. For example, EDITABLE with reviewers
     * [r] gives a non-admin, non-maintainer empty, but gives a maintainer UNDER_REVIEW.
     */
    public static Optional<WorkflowState> getNextState(
        MTCompleteModel model,
        MTUserHeader user) {
        Optional nextState;
        WorkflowState currentState = model.getWorkflowState();
        // A switch expression with no default must cover every WorkflowState constant, so adding
        // one stops this from compiling until a case is added. A null current state throws
        // NullPointerException.
        return switch (currentState) {
            // DRAFT always goes to NEW, whoever the user is.
            case DRAFT -> {
                nextState = Optional.of(WorkflowState.NEW);
                yield nextState;
            }
            case EDITABLE,
                UNDER_REVISION -> {
                // An outsider may act only when the model has neither reviewers nor approvers, and
                // then goes straight to APPROVED.
                if (!user.isAdmin() && !model.getMaintainers().contains(user)) {

                    if (!model.getReviewers().isEmpty() || !model.getApprovers().isEmpty()) {
                        yield Optional.empty();
                    } else {
                        nextState = Optional.of(WorkflowState.APPROVED);
                    }
                } else {
                    // Admins and maintainers go to the first stage that has people: review, then
                    // approval, else APPROVED.
                    if (!model.getReviewers()
                        .isEmpty()) {
                        nextState = Optional.of(WorkflowState.UNDER_REVIEW);
                    } else if (!model.getApprovers()
                        .isEmpty()) {
                        nextState = Optional.of(WorkflowState.UNDER_APPROVAL);
                    } else {
                        nextState = Optional.of(WorkflowState.APPROVED);
                    }
                }
                yield nextState;
            }
            // NEW applies the same stage order with no user check.
            case NEW -> {
                if (!model.getReviewers()
                    .isEmpty()) {
                    nextState = Optional.of(WorkflowState.UNDER_REVIEW);
                } else if (!model.getApprovers().isEmpty()) {
                    nextState = Optional.of(WorkflowState.UNDER_APPROVAL);
                } else {
                    nextState = Optional.of(WorkflowState.APPROVED);
                }

                yield nextState;
            }

            case UNDER_REVIEW -> {
                // With no reviewers and no approvers anyone may approve. Otherwise only admins or
                // reviewers may act; for example, reviewer a with approvers [b] gets
                // UNDER_APPROVAL, and with no approvers gets APPROVED.
                if (model.getReviewers()
                    .isEmpty()
                    && model.getApprovers().isEmpty()) {
                    nextState = Optional.of(WorkflowState.APPROVED);
                } else if (!user.isAdmin() && !model.getReviewers().contains(user)) {
                    yield Optional.empty();
                } else if (model.getApprovers().isEmpty()) {
                    nextState = Optional.of(WorkflowState.APPROVED);
                } else {
                    nextState = Optional.of(WorkflowState.UNDER_APPROVAL);
                }

                yield nextState;
            }

            case UNDER_APPROVAL -> {
                // Same pattern as review, but membership is checked against approvers and the only
                // outcome is APPROVED.
                if (model.getReviewers()
                    .isEmpty()
                    && model.getApprovers().isEmpty()) {
                    nextState = Optional.of(WorkflowState.APPROVED);
                } else if (!user.isAdmin() && !model.getApprovers().contains(user)) {
                    yield Optional.empty();
                } else {
                    nextState = Optional.of(WorkflowState.APPROVED);
                }
                yield nextState;
            }

            // APPROVED always reopens to EDITABLE, and ARCHIVED never moves.
            case APPROVED -> {
                nextState = Optional.of(WorkflowState.EDITABLE);
                yield nextState;
            }

            case ARCHIVED -> {
                yield Optional.empty();
            }

        };
    }

    /**
     * The ActionEvent is ignored; only the runnable runs.
     */
    private static Action createAction(String actionTitle, Runnable runnable) {
        return new AbstractAction(actionTitle) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runnable.run();
            }
        };
    }

    /**
     * Returns false in three cases: approving a model that has reviewers or approvers, moving from
     * review to approval, and any move out of NEW. For example, EDITABLE to UNDER_REVIEW returns
     * true. Note that currentState comes first here, unlike in createWorkflowAction.
     */
    public static boolean shouldAddTextBox(WorkflowState currentState,
        WorkflowState nextState,
        MTCompleteModel model) {

        if (nextState == WorkflowState.APPROVED
            && (!model.getReviewers().isEmpty()
                || !model.getApprovers().isEmpty())) {
            return false;
        } else if (nextState == WorkflowState.UNDER_APPROVAL
            && currentState == WorkflowState.UNDER_REVIEW) {
            return false;
        } else if (currentState == WorkflowState.NEW) {
            return false;
        }
        return true;
    }

    /**
     * Labels the action after nextState. Two cases run openInApproveRunnable instead of
     * setStateRunnable: UNDER_APPROVAL reached from UNDER_REVIEW, and APPROVED when the model has
     * reviewers or approvers.
     */
    public static Action createWorkflowAction(WorkflowState nextState, WorkflowState currentState,MTCompleteModel model, Runnable setStateRunnable, Runnable openInApproveRunnable){
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        Action action;

    action = switch (nextState) {
                case DRAFT -> createAction(langBundle.getString("WorkflowState.draft"),
                        setStateRunnable);
                case NEW -> createAction(langBundle.getString("WorkflowTransitionPopup.sendForAcceptance"),
                        setStateRunnable);
                case UNDER_REVISION -> createAction(langBundle.getString("WorkflowTransitionPopup.reject"),
                        setStateRunnable);
                case EDITABLE -> createAction(langBundle.getString("WorkflowTransitionPopup.openForMaintenance"),
                        setStateRunnable);
                case UNDER_REVIEW -> createAction(langBundle.getString("WorkflowTransitionPopup.sendForReview"),
                        setStateRunnable);
                case UNDER_APPROVAL -> {
                    if (currentState == WorkflowState.UNDER_REVIEW) {
                        yield createAction(langBundle.getString("WorkflowTransitionPopup.reviewInApprove"),
                                openInApproveRunnable);
                    } else {
                        yield createAction(langBundle.getString("WorkflowTransitionPopup.sendForApproval"),
                                setStateRunnable);
                    }
                }
                case APPROVED -> {
                    if (model.getReviewers().isEmpty() && model.getApprovers().isEmpty()) {
                        yield createAction(langBundle.getString("WorkflowTransitionPopup.approve"),
                                setStateRunnable);
                    } else {
                        yield createAction(langBundle.getString("WorkflowTransitionPopup.approveInApprove"),
                                openInApproveRunnable);
                    }
                }

                case ARCHIVED -> createAction(langBundle.getString("WorkflowState.archived"),
                        setStateRunnable);
            };
        return action;
    }

}
