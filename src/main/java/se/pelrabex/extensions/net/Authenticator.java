package se.pelrabex.extensions.net;

import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Optional;

/**
 * Supplies credentials for network connections; every registered
 * authenticator is asked in turn before the system proxy settings.
 */
public interface Authenticator {

    /**
     * Returns the user name and password for the requesting URL, or empty when
     * this authenticator has none.
     *
     * @param url the requesting URL
     * @param proxy true when a proxy asks for the credentials
     * @param site the address of the requesting site
     */
    Optional<PasswordAuthentication> authenticate(URL url, boolean proxy, InetAddress site);
}
