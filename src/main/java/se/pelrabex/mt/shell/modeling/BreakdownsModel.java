package se.pelrabex.mt.shell.modeling;

import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * The breakdowns of symbols and edges: the models that detail them.
 */
public interface BreakdownsModel {

    /** Creates a new model of the type as a breakdown of the vertex's symbol and returns it. */
    MTModelHeader createBreakdown(ModelType type, MTCompleteVertex sourceVertex);

    /** Creates a new model of the type as a breakdown of the edge and returns it. */
    MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge);

    /** Makes an existing model a breakdown of the symbol. */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    /** Makes an existing model a breakdown of the edge. */
    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    /** Returns the models that break the edge down. */
    Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge);

    /** Returns the models that break the symbol down. */
    Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol);

    /** Removes the model from the breakdowns of the symbol. */
    void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol);

    /** Removes the model from the breakdowns of the edge. */
    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);
}
