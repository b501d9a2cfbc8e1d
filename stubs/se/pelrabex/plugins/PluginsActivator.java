/*
 * Stand-in for the product's plug-ins that can't be had here (publishing, printing, the SQL editor,
 * validation and scripts), each a small working stand-in in this folder.
 */
package se.pelrabex.plugins;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.plugins.actions.ActionsImpl;
import se.pelrabex.plugins.print.PdfPrintService;
import se.pelrabex.plugins.publish.ReportPublishService;
import se.pelrabex.plugins.publish.WebPagesPublishService;
import se.pelrabex.plugins.sqleditor.SQLEditorImpl;
import se.pelrabex.plugins.validator.ValidatorServiceImpl;

/**
 * Registers the report and web pages publish services, the PDF print service, the SQL editor, the validator
 * and the script actions. Started with the system bundle, like the program's modules.
 */
public class PluginsActivator implements BundleActivator {

    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext context) throws Exception {
        registrations.add(context.registerService(PublishService.class, new ReportPublishService(), null));
        registrations.add(context.registerService(PrintService.class, new PdfPrintService(), null));
        registrations.add(context.registerService(PublishService.class, new WebPagesPublishService(), null));
        registrations.add(context.registerService(SQLEditor.class, new SQLEditorImpl(), null));
        registrations.add(context.registerService(ValidatorService.class, new ValidatorServiceImpl(), null));
        registrations.add(context.registerService(Actions.class, new ActionsImpl(), null));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
    }
}
