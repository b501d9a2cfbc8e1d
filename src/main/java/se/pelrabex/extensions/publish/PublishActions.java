package se.pelrabex.extensions.publish;

/**
 * Actions that run around publications, such as notifying subscribers of a
 * new publication.
 */
public interface PublishActions {
}
