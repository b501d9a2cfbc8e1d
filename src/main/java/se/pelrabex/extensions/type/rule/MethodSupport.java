package se.pelrabex.extensions.type.rule;

import java.util.List;

import se.pelrabex.extensions.type.SymbolType;

/**
 * Method support (quick draw): the outputs preferred when a new symbol is
 * attached to a side of an existing one.
 */
public interface MethodSupport {

    /** The side of the source symbol where the new symbol is attached. */
    enum Direction {
        TOP,
        LEFT,
        BOTTOM,
        RIGHT
    }

    /** Returns the preferred outputs for a source symbol type on the given side, best first. */
    List<PreferredOutput> getPreferredOutputs(SymbolType sourceType, Direction direction);
}
