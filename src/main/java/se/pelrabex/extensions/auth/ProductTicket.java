package se.pelrabex.extensions.auth;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The product ticket of the signed-in user: the licence claims, the plug-ins
 * it authorizes and the servers it gives access to.
 */
public interface ProductTicket {

    /** Returns the claims of the ticket, by name. */
    Map<String, Object> getClaims();

    /** Returns the identifiers of the plug-ins the ticket authorizes. */
    Collection<String> getAuthorizedPlugins();

    /** Returns the servers the user has access to. */
    List<Server> getServers();

    /** Returns the server opened first, if the ticket names one. */
    Optional<Server> getDefaultServer();
}
