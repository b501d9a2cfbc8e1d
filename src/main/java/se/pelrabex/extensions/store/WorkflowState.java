package se.pelrabex.extensions.store;

/**
 * The states of a model in the maintenance workflow.
 */
public enum WorkflowState {
    /** A draft of a Lite user, not yet sent in. */
    DRAFT("document_draft.png", "document_draft.png"),
    /** Sent in, waiting to be accepted for maintenance. */
    NEW("document_new.png", "document_new.png"),
    /** Open for maintenance. */
    EDITABLE("document_edit.png", "document_edit.png"),
    /** Rejected by a reviewer or an approver, back in maintenance. */
    UNDER_REVISION("document_refresh.png", "document_refresh.png"),
    /** Sent for review. */
    UNDER_REVIEW("document_view.png", "document_view.png"),
    /** Sent for approval. */
    UNDER_APPROVAL("document_check.png", "document_check.png"),
    /** Approved; the revision is locked. */
    APPROVED("document_ok.png", "document_ok.png"),
    /** Archived, no longer maintained. */
    ARCHIVED("document_into.png", "document_into.png");

    private final String smallIconName;
    private final String largeIconName;

    WorkflowState(String smallIconName, String largeIconName) {
        this.smallIconName = smallIconName;
        this.largeIconName = largeIconName;
    }

    /** Returns the file name of the state's icon in the small icon sets (such as {@code icon:t16/}). */
    public String getSmallIconName() {
        return smallIconName;
    }

    /** Returns the file name of the state's icon in the large icon sets (such as {@code icon:t24/}). */
    public String getLargeIconName() {
        return largeIconName;
    }
}
