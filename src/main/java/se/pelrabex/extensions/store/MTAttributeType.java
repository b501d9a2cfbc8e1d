package se.pelrabex.extensions.store;

/**
 * An attribute type (a field, such as a description) of a repository.
 */
public interface MTAttributeType extends MTAttributeTypeHeader {
}
