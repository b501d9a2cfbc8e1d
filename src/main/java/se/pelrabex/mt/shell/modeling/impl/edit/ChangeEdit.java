package se.pelrabex.mt.shell.modeling.impl.edit;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable change of a model that has already been done: undo and redo run the given actions.
 */
public class ChangeEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Runnable undo;
    private final Runnable redo;

    /**
     * @param name the presentation name of the change
     * @param undo puts the state before the change back
     * @param redo makes the change again
     */
    public ChangeEdit(String name, Runnable undo, Runnable redo) {
        this.name = name;
        this.undo = undo;
        this.redo = redo;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        undo.run();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        redo.run();
    }

    @Override
    public String getPresentationName() {
        return name;
    }
}
