package se.pelrabex.mt.shell.modeling.impl.edit;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * The placing of a symbol in a model: undo takes the vertex away, redo puts it back.
 */
public class AddSymbolEdit extends ChangeEdit {

    private static final long serialVersionUID = 1L;

    private final MTCompleteVertex vertex;

    /**
     * @param vertex the placed vertex
     * @param undo takes the vertex away
     * @param redo puts the vertex back
     */
    public AddSymbolEdit(MTCompleteVertex vertex, Runnable undo, Runnable redo) {
        super("Add symbol", undo, redo);
        this.vertex = vertex;
    }

    /** Returns the placed vertex. */
    public MTCompleteVertex getVertex() {
        return vertex;
    }
}
