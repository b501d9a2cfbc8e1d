package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.messaging.MessageService;

/**
 * A connection to a repository server. Opening it signs in and starts the server's message service.
 */
public interface MTServerConnection extends MTConnection {

    /** Returns the server this connection leads to. */
    Server getServer();

    /** Returns the message service of the server. */
    MessageService getMessageService();

    /** Synchronises the server's users and groups with its user directory. */
    void syncUsers();
}
