package se.pelrabex.extender.xml;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator of the XML support. It registers no service.
 */
public class XMLBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
