package se.pelrabex.config.repository;

/**
 * The relation a swimlane of some object type gets to a symbol of another object type placed in it.
 */
public interface ISwimlaneRelation {

    String getObjectType();

    String getRelationType();

    /** The name of a SwimlaneRelationDirection constant, or null for FORWARD. */
    String getRelationDirection();
}
