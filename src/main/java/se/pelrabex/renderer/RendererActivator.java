/*
 * Publishes four services when the bundle starts and withdraws them when it stops, keeping the
 * registrations in a list so stop unregisters exactly what start registered. Both routers go under
 * the same EdgeRouter interface with empty properties, so consumers tell them apart by their own
 * identifiers.
 */
package se.pelrabex.renderer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.drawables.CoreDrawableFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.router.CenterCenterEdgeRouter;
import se.pelrabex.router.DefaultEdgeRouter;

/**
 * Registers the renderer, the core drawables and the two edge routers as services.
 */
public class RendererActivator implements BundleActivator {

    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext context) {
        registrations.add(context.registerService(RendererService.class, new RendererServiceImpl(), new Hashtable<>()));
        registrations.add(context.registerService(DrawableFactory.class, new CoreDrawableFactory(), new Hashtable<>()));
        registrations.add(context.registerService(EdgeRouter.class, new DefaultEdgeRouter(), new Hashtable<>()));
        registrations.add(context.registerService(EdgeRouter.class, new CenterCenterEdgeRouter(), new Hashtable<>()));
    }

    @Override
    public void stop(BundleContext context) {
        // Clearing after unregistering empties the list for a later start, so handles from an
        // earlier run are not unregistered again.
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
    }
}
