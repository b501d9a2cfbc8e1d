package galvovan.publish;

import se.pelrabex.extensions.publish.PublishActions;

/**
 * The publish actions that notify subscribers of a new publication, published
 * as a service by the extension framework.
 */
public class PublicationNotifierActions implements PublishActions {
}
