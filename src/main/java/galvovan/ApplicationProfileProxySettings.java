/*
 * Reads each proxy value from ApplicationProperties on every call, with no caching here, so a
 * changed setting is used the next time a caller asks.
 */
package galvovan;

import se.pelrabex.mt.proxy.ProxySettings;

/**
 * The proxy settings kept in the application settings: proxyHost,
 * proxyPort (default 8080), proxyUsername and proxyPassword.
 */
public class ApplicationProfileProxySettings implements ProxySettings {

    @Override
    public String getHost() {
        return ApplicationProperties.getProperty("proxyHost");
    }

    @Override
    public int getPort() {
        // getInt also returns 8080, after logging a warning, when the stored text is not a whole
        // number.
        return ApplicationProperties.getInt("proxyPort", 8080);
    }

    @Override
    public String getUsername() {
        return ApplicationProperties.getProperty("proxyUsername");
    }

    @Override
    public char[] getPassword() {
        String password = ApplicationProperties.getProperty("proxyPassword");
        // An unset password stays null rather than becoming an empty array.
        return password == null ? null : password.toCharArray();
    }
}
