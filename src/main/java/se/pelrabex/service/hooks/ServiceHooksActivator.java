/*
 * Publishes one DocumentCacheControl service, registered with no properties, while the bundle is
 * active and keeps its registration so stop can withdraw it; stop relies on start having run.
 */
package se.pelrabex.service.hooks;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.service.hooks.logic.DocumentSourceCacheControl;

/**
 * Activator of the service-hooks bundle (lib/service-hooks.jar): registers
 * the control of the document source caches.
 */
public class ServiceHooksActivator implements BundleActivator {

    private ServiceRegistration<DocumentCacheControl> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        registration = context.registerService(DocumentCacheControl.class, new DocumentSourceCacheControl(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registration.unregister();
    }
}
