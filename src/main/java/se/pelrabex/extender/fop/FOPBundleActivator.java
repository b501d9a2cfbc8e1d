package se.pelrabex.extender.fop;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator of the FOP (XSL-FO formatting) support. It registers no service.
 */
public class FOPBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
