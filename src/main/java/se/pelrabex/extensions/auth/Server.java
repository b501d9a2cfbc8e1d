package se.pelrabex.extensions.auth;

/**
 * A repository server the product ticket gives access to.
 */
public interface Server {

    /** Returns the identifier of the server. */
    String getID();

    /** Returns the display name of the server. */
    String getName();
}
