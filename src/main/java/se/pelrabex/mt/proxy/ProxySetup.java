package se.pelrabex.mt.proxy;

import java.io.IOException;
import java.net.Authenticator.RequestorType;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up how the application reaches the network through a proxy.
 */
public final class ProxySetup {

    private static final Logger LOG = Logger.getLogger(ProxySetup.class.getName());
    private static volatile ProxySettings settings;

    private ProxySetup() {
    }

    /**
     * Makes the JVM use the system's proxy settings (unless told otherwise
     * with -Djava.net.useSystemProxies). Must run before the first network use.
     */
    public static void initialize() {
        if (System.getProperty("java.net.useSystemProxies") == null) {
            System.setProperty("java.net.useSystemProxies", "true");
        }
    }

    /**
     * Applies the user's proxy settings: with a host, all http, https and
     * socket connections but those to this machine go through that proxy.
     *
     * @param proxySettings the settings
     */
    public static void install(ProxySettings proxySettings) {
        settings = proxySettings;
        String host = proxySettings.getHost();
        if (host == null || host.isBlank()) {
            return;
        }
        LOG.log(Level.INFO, "Using proxy {0}:{1}", new Object[]{host, Integer.toString(proxySettings.getPort())});
        ProxySelector fallback = ProxySelector.getDefault();
        InetSocketAddress address = InetSocketAddress.createUnresolved(host.trim(), proxySettings.getPort());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                if (isLoopback(uri.getHost())) {
                    return List.of(Proxy.NO_PROXY);
                }
                if (scheme.equals("http") || scheme.equals("https")) {
                    return List.of(new Proxy(Proxy.Type.HTTP, address));
                }
                if (scheme.equals("socket")) {
                    return List.of(new Proxy(Proxy.Type.SOCKS, address));
                }
                return fallback != null ? fallback.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                LOG.log(Level.WARNING, "Could not connect to proxy " + sa + " for " + uri, ioe);
            }
        });
    }

    /**
     * The credentials for a proxy that asks for them: the configured user
     * name and password, given only to the configured proxy (or to any proxy
     * when the system's settings are used).
     *
     * @param type     who asks: a proxy or a server
     * @param protocol the protocol
     * @param host     the host asking
     * @param port     its port
     * @return the credentials, or null if there are none for it
     */
    public static PasswordAuthentication getProxyAuthentication(RequestorType type, String protocol, String host,
            int port) {
        ProxySettings s = settings;
        if (type != RequestorType.PROXY || s == null || s.getUsername() == null || s.getUsername().isEmpty()) {
            return null;
        }
        String proxyHost = s.getHost();
        if (proxyHost != null && !proxyHost.isBlank()
                && !(proxyHost.trim().equalsIgnoreCase(host) && s.getPort() == port)) {
            return null;
        }
        char[] password = s.getPassword();
        return new PasswordAuthentication(s.getUsername(), password == null ? new char[0] : password);
    }

    private static boolean isLoopback(String host) {
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase("localhost")) {
            return true;
        }
        try {
            return Character.digit(host.charAt(0), 16) >= 0 && InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException ex) {
            return false;
        }
    }
}
