package se.pelrabex.extensions.repoconfig;

/**
 * An edge type, by identifier, with the direction it is drawn in, as used
 * in the default swimlane settings.
 *
 * @param edgeTypeID identifier of the edge type
 * @param direction name of the direction
 */
public record EdgeTypeWithDirection(String edgeTypeID, String direction) {
}
