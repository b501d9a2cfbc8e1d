/*
 * Registers one FileCopyUploadService under the UploadService interface when the bundle starts,
 * and unregisters it when the bundle stops.
 */
package galvovan.publish.wizard;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * System-bundle activator that registers the upload service copying
 * publications to a folder.
 */
public class FileCopyUploadActivator implements BundleActivator {

    /**
     * Kept from start so that stop withdraws the same registration; stop relies on start having
     * run first.
     */
    private ServiceRegistration<UploadService> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        registration = context.registerService(UploadService.class, new FileCopyUploadService(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registration.unregister();
    }
}
