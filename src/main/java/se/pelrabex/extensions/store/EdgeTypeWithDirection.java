package se.pelrabex.extensions.store;

import java.util.Objects;

import se.pelrabex.extensions.type.EdgeType;

/**
 * The relation a swimlane gives the symbols of one type placed in it: an edge type and its direction.
 */
public final class EdgeTypeWithDirection {

    private final EdgeType edgeType;
    private final SwimlaneRelationDirection direction;

    /**
     * @param edgeType the type of the relation
     * @param direction the direction of the relation
     */
    public EdgeTypeWithDirection(EdgeType edgeType, SwimlaneRelationDirection direction) {
        this.edgeType = Objects.requireNonNull(edgeType);
        this.direction = Objects.requireNonNull(direction);
    }

    /** Returns the type of the relation. */
    public EdgeType getEdgeType() {
        return edgeType;
    }

    /** Returns the direction of the relation. */
    public SwimlaneRelationDirection getDirection() {
        return direction;
    }
}
