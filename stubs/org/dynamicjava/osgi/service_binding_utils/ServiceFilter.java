/*
 * Stand-in for org.dynamicjava.osgi.service_binding_utils.ServiceFilter, which is not served by Maven
 * Central. Written from its callers: it names the services a binding is made for.
 */
package org.dynamicjava.osgi.service_binding_utils;

/**
 * Selects the services a binding is made for: all services registered under one interface name.
 */
public final class ServiceFilter {

    private final String interfaceName;

    private ServiceFilter(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * A filter for every service registered under the interface name.
     */
    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter(interfaceName);
    }

    String getInterfaceName() {
        return interfaceName;
    }
}
