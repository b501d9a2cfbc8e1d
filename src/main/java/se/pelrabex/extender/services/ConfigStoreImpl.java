package se.pelrabex.extender.services;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator of the configuration store. The configurations
 * themselves are kept by Config Admin, in the folder felix.cm.dir names.
 */
public class ConfigStoreImpl implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
