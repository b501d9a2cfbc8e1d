package se.pelrabex.extensions.store.connection;

/**
 * Thrown when a connection is opened to a server whose version does not match the client's.
 */
public class VersionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String clientVersion;
    private final String serverVersion;

    public VersionException(String clientVersion, String serverVersion) {
        super("Client version " + clientVersion + " does not match server version " + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    /** Returns the version of this client. */
    public String getClientVersion() {
        return clientVersion;
    }

    /** Returns the version of the server. */
    public String getServerVersion() {
        return serverVersion;
    }
}
