/*
 * When the system bundle starts, one RepositoryPublishProfileLocatorServiceImpl is registered as a
 * PublishProfileLocatorService without service properties. It is withdrawn again on stop.
 */
package se.pelrabex.extender.publish.profile;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.publish.PublishProfileLocatorService;

/**
 * System-bundle activator that registers the locator of the publish profiles
 * stored in the open repository.
 */
public class RepositoryPublishProfileLocatorActivator implements BundleActivator {

    /**
     * Kept from start so that stop withdraws exactly the service registered there.
     */
    private ServiceRegistration<PublishProfileLocatorService> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        registration = context.registerService(PublishProfileLocatorService.class,
                new RepositoryPublishProfileLocatorServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registration.unregister();
    }
}
