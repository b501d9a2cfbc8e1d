package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventObject;

/**
 * Tells that the selection of a {@link SelectionModel} changed.
 */
public class SelectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param source the selection model whose selection changed
     */
    public SelectionEvent(SelectionModel source) {
        super(source);
    }

    @Override
    public SelectionModel getSource() {
        return (SelectionModel) super.getSource();
    }
}
