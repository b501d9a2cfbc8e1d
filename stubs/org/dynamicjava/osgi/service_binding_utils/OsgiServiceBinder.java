/*
 * Stand-in for org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder, which is not served by Maven
 * Central. Written from its callers: it calls a named setter of a consumer with the current services of a
 * filter, and again each time those services change.
 */
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Binds OSGi services to a setter method of a consumer object.
 * <p>
 * A setter taking an array gets all matching services; a setter taking one object gets the best ranked
 * service, or null when there is none.
 */
public class OsgiServiceBinder {

    private static final Logger LOG = Logger.getLogger(OsgiServiceBinder.class.getName());
    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    /**
     * Calls {@code setterMethodName} of {@code consumer} with the current services of {@code filter}, now and
     * whenever a matching service comes or goes.
     */
    public void bind(Object consumer, String setterMethodName, ServiceFilter filter) {
        Method setter = findSetter(consumer.getClass(), setterMethodName);
        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context, filter.getInterfaceName(), null) {
            @Override
            public Object addingService(ServiceReference<Object> reference) {
                Object service = super.addingService(reference);
                call(consumer, setter, this, service, null);
                return service;
            }

            @Override
            public void modifiedService(ServiceReference<Object> reference, Object service) {
                call(consumer, setter, this, null, null);
            }

            @Override
            public void removedService(ServiceReference<Object> reference, Object service) {
                super.removedService(reference, service);
                call(consumer, setter, this, null, service);
            }
        };
        tracker.open();
        call(consumer, setter, tracker, null, null);
    }

    private static Method findSetter(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("No setter " + name + " in " + type.getName());
    }

    /**
     * Hands the tracked services to the setter. While a service is being added or removed, the tracker's
     * list does not show that change yet, so it is added or left out here.
     */
    private static void call(Object consumer, Method setter, ServiceTracker<Object, Object> tracker,
            Object adding, Object removing) {
        Class<?> parameter = setter.getParameterTypes()[0];
        java.util.List<Object> services = new java.util.ArrayList<>();
        Object[] tracked = tracker.getServices();
        if (tracked != null) {
            for (Object s : tracked) {
                if (s != removing) {
                    services.add(s);
                }
            }
        }
        if (adding != null && !services.contains(adding)) {
            services.add(adding);
        }
        try {
            if (parameter.isArray()) {
                Object array = Array.newInstance(parameter.getComponentType(), services.size());
                for (int i = 0; i < services.size(); i++) {
                    Array.set(array, i, services.get(i));
                }
                setter.invoke(consumer, array);
            } else {
                setter.invoke(consumer, services.isEmpty() ? null : services.get(0));
            }
        } catch (ReflectiveOperationException e) {
            LOG.log(Level.WARNING, "Could not bind services with " + setter.getName(), e);
        }
    }
}
