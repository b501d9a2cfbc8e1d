/*
 * Tracks DocumentService registrations from the start of the system bundle until it stops, logging
 * each service added or removed at FINE level. Instead of passing a customizer (it is null), the
 * callbacks are overridden directly. Each override calls super, which keeps the default behaviour
 * of getting the service on addition and ungetting it on removal.
 */
package se.pelrabex.extender.services;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.documentservice.DocumentService;

/**
 * System-bundle activator that follows the document services plug-ins
 * register and unregister.
 */
public class DocumentServiceListener implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(DocumentServiceListener.class.getName());

    private ServiceTracker<DocumentService, DocumentService> tracker;

    @Override
    public void start(BundleContext context) throws Exception {
        tracker = new ServiceTracker<>(context, DocumentService.class, null) {
            @Override
            public DocumentService addingService(ServiceReference<DocumentService> reference) {
                LOG.log(Level.FINE, "Document service added: {0}", reference);
                return super.addingService(reference);
            }

            @Override
            public void removedService(ServiceReference<DocumentService> reference, DocumentService service) {
                LOG.log(Level.FINE, "Document service removed: {0}", reference);
                super.removedService(reference, service);
            }
        };
        // Nothing is tracked before open. Services already registered at that moment also pass
        // through addingService.
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Closing reports every still-tracked service to removedService.
        tracker.close();
    }
}
