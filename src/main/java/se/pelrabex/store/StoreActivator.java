/*
 * Starts the store bundle: it points the Derby error log into the local data folder, creates one
 * data source factory and one store, and registers them with the OSGi framework together with the
 * services built on them. Every registration is kept so that stop can withdraw them all, after
 * closing the store's open repository connection. The repository server's message service is
 * registered only when the folder server is configured.
 */
package se.pelrabex.store;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.measurement.impl.DefaultPaperSizeService;

/**
 * System-bundle activator of the "store" and "data-sources" modules: registers the data source factory,
 * the connection factory, the store, the import and export services with their File menu entries and the
 * paper size service.
 */
public class StoreActivator implements BundleActivator {

    /**
     * Holds each registration made by start; stop unregisters them and empties the list.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    private StoreImpl store;

    @Override
    public void start(BundleContext context) {
        // Derby's log goes to the application's local data folder rather than the working folder
        String local = System.getProperty("2c8.appdata.local");
        // An error file that is already set is left alone, and without the local data folder
        // property Derby keeps its default location.
        if (local != null && System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", new File(local, "derby.log").getPath());
        }
        DerbyDataSourceFactory dataSources = new DerbyDataSourceFactory();
        // A single store instance backs the connection factory and the import and export services,
        // so all of them see the same current repository.
        store = new StoreImpl();
        registrations.add(context.registerService(DataSourceFactory.class, dataSources, null));
        registrations.add(context.registerService(MTConnectionFactory.class, new LocalConnectionFactory(store, dataSources), null));
        registrations.add(context.registerService(MTStore.class, store, null));
        registrations.add(context.registerService(MTImportService.class, new ImportServiceImpl(store), null));
        registrations.add(context.registerService(MTExportService.class, new ExportServiceImpl(store), null));
        registrations.add(context.registerService(ExportService.class, new se.pelrabex.mt.exp.ExportServiceImpl(), null));
        registrations.add(context.registerService(ExportService.class, new se.pelrabex.mt.exp.ExportCurrentImpl(), null));
        registrations.add(context.registerService(ImportService.class, new se.pelrabex.mt.imp.ImportServiceImpl(), null));
        registrations.add(context.registerService(PaperSizeService.class, new DefaultPaperSizeService(), null));
        if (FolderServerConnection.isConfigured()) {
            // the repository server's message service
            registrations.add(context.registerService(MessageService.class, FolderServerMessages.instance(), null));
        }
    }

    /** Closes the open repository and withdraws the services. */
    @Override
    public void stop(BundleContext context) {
        // store is null when start never ran; only a repository connection is closed here, and a
        // plain server connection is not.
        if (store != null && store.getRepositoryConnection() != null) {
            store.getRepositoryConnection().close();
        }
        for (ServiceRegistration<?> r : registrations) {
            r.unregister();
        }
        // Emptying the list lets a later start on the same activator begin again without stale
        // registrations.
        registrations.clear();
    }
}
