package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Optional;

import se.pelrabex.mt.shell.modeling.impl.snap.SnapSupport;

/**
 * The move of selected vertices and edges, with the snap that was in force while moving.
 */
public class MoveEdit extends ChangeEdit {

    private static final long serialVersionUID = 1L;

    private final Optional<SnapSupport> snap;

    /**
     * @param snap the snap support used by the move, if snapping was on
     * @param undo puts the moved objects back
     * @param redo moves them again
     */
    public MoveEdit(Optional<SnapSupport> snap, Runnable undo, Runnable redo) {
        super("Move", undo, redo);
        this.snap = snap;
    }

    /** Returns the snap support used by the move, if snapping was on. */
    public Optional<SnapSupport> getSnap() {
        return snap;
    }
}
