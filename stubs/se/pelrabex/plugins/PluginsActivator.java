package se.pelrabex.plugins;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in: registers the services of the product's plug-ins that can't be
 * had here (publishing, printing, the SQL editor, validation and scripts),
 * each a small working stand-in in this folder. Started with the system
 * bundle, like the program's modules.
 */
public class PluginsActivator implements BundleActivator {

    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext context) throws Exception {
        registrations.add(context.registerService(se.pelrabex.extensions.ui.SQLEditor.class, new se.pelrabex.plugins.sqleditor.SQLEditorImpl(), null));
        registrations.add(context.registerService(se.pelrabex.extensions.ui.ValidatorService.class, new se.pelrabex.plugins.validator.ValidatorServiceImpl(), null));
        registrations.add(context.registerService(se.pelrabex.extensions.actions.Actions.class, new se.pelrabex.plugins.actions.ActionsImpl(), null));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
    }
}
