package se.pelrabex.mt.proxy;

/**
 * The proxy the user configured. With no host, the system's proxy settings
 * apply; the user name and password are then given to whatever proxy asks.
 */
public interface ProxySettings {

    /**
     * @return the proxy host, null or empty to use the system's proxy settings
     */
    String getHost();

    /**
     * @return the proxy port
     */
    int getPort();

    /**
     * @return the user name for the proxy, null or empty for none
     */
    String getUsername();

    /**
     * @return the password for the proxy
     */
    char[] getPassword();
}
