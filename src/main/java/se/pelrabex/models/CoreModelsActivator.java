/*
 * Registers the core model extension and its look and feel as OSGi services when the bundle
 * starts, keeping both registrations so that stop can unregister them.
 */
package se.pelrabex.models;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * System-bundle activator of the "core-models" module: registers the core model family as a model extension,
 * and its look and feel.
 */
public class CoreModelsActivator implements BundleActivator {

    private ServiceRegistration<ModelExtension> extension;
    private ServiceRegistration<ModelingLookAndFeel> lookAndFeel;

    @Override
    public void start(BundleContext context) {
        // Both services are registered without properties.
        extension = context.registerService(ModelExtension.class, new CoreModelExtension(), null);
        lookAndFeel = context.registerService(ModelingLookAndFeel.class, new CoreModelingLookAndFeel(), null);
    }

    @Override
    public void stop(BundleContext context) {
        // Both registrations are set together in start, so checking one suffices; clearing them
        // makes a second stop do nothing.
        if (extension != null) {
            extension.unregister();
            lookAndFeel.unregister();
            extension = null;
            lookAndFeel = null;
        }
    }
}
