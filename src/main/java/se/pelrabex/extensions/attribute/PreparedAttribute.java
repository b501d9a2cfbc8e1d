package se.pelrabex.extensions.attribute;

/**
 * An attribute value prepared by an {@link AttributeWidget} for showing or editing. Its content is
 * known only to the widget that prepared it.
 */
public interface PreparedAttribute {
}
