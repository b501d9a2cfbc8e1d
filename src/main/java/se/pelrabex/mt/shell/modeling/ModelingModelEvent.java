package se.pelrabex.mt.shell.modeling;

import java.util.EventObject;

import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * A change of a modeling model. Listeners tell the kind of change by its id (the constants of this class).
 */
public class ModelingModelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The symbol or edge types of the model changed. */
    public static final int TYPES_CHANGED = 1;
    /** Vertices or edges were added, removed or changed. */
    public static final int CONTENT_CHANGED = 2;
    /** The model's own data (its title) changed, or the model was loaded. */
    public static final int MODEL_DATA_CHANGED = 3;
    /** A layer type was added. */
    public static final int LAYER_TYPE_ADDED = 4;
    /** A layer type was removed. */
    public static final int LAYER_TYPE_REMOVED = 5;
    /** The visible layers changed. */
    public static final int LAYER_VISIBILITY_CHANGED = 6;
    /** The order or opacity of the layers changed. */
    public static final int LAYER_ORDER_CHANGED = 7;
    /** The model asks for the event's selection to be selected (after undo, redo or paste). */
    public static final int SELECT = 8;
    /** Vertices were moved or resized; value adjusting while the mouse is dragged. */
    public static final int BOUNDS_CHANGED = 11;
    /** The model was closed or removed; its page should close. */
    public static final int MODEL_CLOSED = 12;
    /** Vertices moved to another layer. */
    public static final int VERTEX_LAYER_CHANGED = 13;

    private final int id;
    private final Selection selection;
    private final boolean valueAdjusting;

    /**
     * @param source the model that changed
     * @param id the kind of change
     */
    public ModelingModelEvent(ModelingModel source, int id) {
        this(source, id, null, false);
    }

    /**
     * @param source the model that changed
     * @param id the kind of change
     * @param selection the selection carried by a {@link #SELECT} event, or null
     * @param valueAdjusting true while a change is still going on
     */
    public ModelingModelEvent(ModelingModel source, int id, Selection selection, boolean valueAdjusting) {
        super(source);
        this.id = id;
        this.selection = selection;
        this.valueAdjusting = valueAdjusting;
    }

    @Override
    public ModelingModel getSource() {
        return (ModelingModel) super.getSource();
    }

    /** Returns the kind of change. */
    public int getID() {
        return id;
    }

    /** Returns the selection carried by a {@link #SELECT} event, or null. */
    public Selection getSelection() {
        return selection;
    }

    /** Returns true while the change is still going on (a drag). */
    public boolean isValueAdjusting() {
        return valueAdjusting;
    }
}
