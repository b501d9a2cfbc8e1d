package se.pelrabex.extensions.type;

/**
 * An edge (relation) type, such as a flow, drawn between symbols.
 */
public interface EdgeType extends Type {
}
