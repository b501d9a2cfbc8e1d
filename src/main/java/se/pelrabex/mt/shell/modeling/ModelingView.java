package se.pelrabex.mt.shell.modeling;

import java.awt.Point;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTSymbol;

/**
 * The canvas a model is drawn on, as seen by drag and drop.
 */
public interface ModelingView {

    /** Returns the model point shown at the canvas point. */
    Point getModelPoint(Point viewPoint);

    /** Highlights the vertices of the symbol a drop would land on; null for none. */
    void setDropTarget(MTSymbol symbol);

    /** Tells the canvas that a drag over it started or ended. */
    void setDropStarted(boolean started);

    /** Returns the component that shows the model. */
    JComponent getViewComponent();
}
