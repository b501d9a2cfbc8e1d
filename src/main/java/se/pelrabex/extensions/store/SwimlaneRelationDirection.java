package se.pelrabex.extensions.store;

/**
 * The direction of the relation a swimlane gives the symbols placed in it: from the swimlane's symbol to
 * the placed symbol, or the reverse.
 */
public enum SwimlaneRelationDirection {
    /** The relation goes from the swimlane's symbol to the placed symbol. */
    FORWARD,
    /** The relation goes from the placed symbol to the swimlane's symbol. */
    REVERSED
}
