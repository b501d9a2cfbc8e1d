package se.pelrabex.extensions.datatransfer;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * A plug-in that imports data dropped onto the modeling canvas: onto the model, a vertex or a symbol.
 * The location is in model coordinates.
 */
public interface DropImport {

    /** Tells whether data of the flavor can be dropped onto the model at the location. */
    boolean canImport(DataFlavor flavor, MTCompleteModel model, Point location);

    /** Tells whether data of the flavor can be dropped onto the vertex. */
    boolean canImport(DataFlavor flavor, MTCompleteVertex vertex, Point location);

    /** Tells whether data of the flavor can be dropped onto the symbol. */
    boolean canImport(DataFlavor flavor, MTCompleteSymbol symbol, Point location);

    /** Imports the dropped data into the model at the location, handing remote changes to the handler. */
    void importData(Object data, DataFlavor flavor, MTCompleteModel model, Point location,
            MTRemoteChangeHandler handler) throws IOException;

    /** Imports the dropped data into the vertex, handing remote changes to the handler. */
    void importData(Object data, DataFlavor flavor, MTCompleteVertex vertex, Point location,
            MTRemoteChangeHandler handler) throws IOException;

    /** Imports the dropped data into the symbol, handing remote changes to the handler. */
    void importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol, Point location,
            MTRemoteChangeHandler handler) throws IOException;
}
