/*
 * Boots one embedded OSGi framework per JVM and then acts as a static gateway to its system bundle
 * context. start creates the single instance and builds framework properties from felix.properties
 * plus overrides. It hands a fixed set of activators to the framework as system bundle activators,
 * installs the fileinstall and optional service-hooks bundles, and registers built-in services. It
 * then starts the framework and blocks until the expected services appear, reporting percentages
 * through StartProgress. Every lookup and registration helper except the two public
 * waitForServices overloads checks isStarted and throws IllegalStateException otherwise; close
 * stops the framework and, when that succeeds, clears the shared instance field.
 */
package se.pelrabex.extender;

import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.ApplicationSettingsService;
import galvovan.cli.ExportAllTask;
import galvovan.publish.PublicationNotifierActions;
import galvovan.publish.wizard.FileCopyUploadActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.cm.impl.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.fop.FOPBundleActivator;
import se.pelrabex.extender.imageexport.EMFImageExporter;
import se.pelrabex.extender.imageexport.EPSImageExporter;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.imageexport.SVGImageExporter;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorActivator;
import se.pelrabex.extender.services.ConfigStoreImpl;
import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extender.services.DocumentSourceReporterActivator;
import se.pelrabex.extender.services.SidebarListener;
import se.pelrabex.extender.xml.XMLBundleActivator;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.net.Authenticator;
import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.features.Features;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.models.CoreModelsActivator;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.gui.DrawableIconFactoryImpl;
import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.mt.shell.modeling.impl.TextAttributeWidgets;
import se.pelrabex.mt.shell.modeling.impl.decorators.PrefixDecorator;
import se.pelrabex.mt.shell.widgets.WidgetFactoryImpl;
import se.pelrabex.plugins.PluginsActivator;
import se.pelrabex.renderer.RendererActivator;
import se.pelrabex.store.StoreActivator;

/**
 * Wrapper for the extension framework.
 */
public class ExtensionFramework {

    private static final Logger LOG = Logger.getLogger(ExtensionFramework.class.getName());
    

    public static final String CLIENT_PLUGIN_UUID = "42f2725c-f7e5-41ff-aca7-46abc094862a";
    
    // The ONLY instance of this class for the lifetime of this jvm instance.
    private static ExtensionFramework extensionFramework;
    /**
     * Null until start assigns the framework from the first FrameworkFactory found; isStarted
     * treats null as not started.
     */
    private Framework osgi = null;
    /**
     * Holds the bundles that start installs itself (mt-service-hooks and fileinstall);
     * getInstalledPlugins uses it to keep them out of its result. Each single add or contains call
     * is synchronized on the list.
     */
    private final List<Bundle> systemBundles = Collections.synchronizedList(new ArrayList<>());

    /**
     * Extension folder under the local app-data directory; its path is published as system
     * property 2c8.ext and becomes one of the fileinstall watch folders in loadProperties.
     */
    private final File EXT;
    /**
     * Created at construction and published as 2c8.ext.local; the following EXT_CACHE is treated
     * the same way as 2c8.ext.cache, and nothing else in this class reads either field.
     */
    private final File EXT_LOCAL;
    private final File EXT_CACHE;
    /**
     * Modules folder under the working directory, not created here. getInstalledModules and
     * getInstalledPlugins split bundles by whether their file's parent directory equals this one,
     * and loadProperties reads it back through 2c8.modules.
     */
    private final File MODULES;

    
    /**
     * Requires the system property 2c8.appdata.local; without it new File(null) throws
     * NullPointerException. The three local folders are created, with an IOException wrapped in
     * RuntimeException, and all four paths are then published as system properties that
     * loadProperties reads later.
     */
    private ExtensionFramework() {
        final File local = new File(System.getProperty("2c8.appdata.local"));
        EXT = new File(local, "ext");
        EXT_LOCAL = new File(local, "ext-local");
        EXT_CACHE = new File(local, "ext-cache");
        MODULES = new File(System.getProperty("user.dir") + "/modules");
        try {
            Files.createDirectories(EXT.toPath());
            Files.createDirectories(EXT_CACHE.toPath());
            Files.createDirectories(EXT_LOCAL.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        System.setProperty("2c8.ext", EXT.getAbsolutePath());
        System.setProperty("2c8.ext.local", EXT_LOCAL.getAbsolutePath());
        System.setProperty("2c8.ext.cache", EXT_CACHE.getAbsolutePath());
        System.setProperty("2c8.modules", MODULES.getAbsolutePath());
        
        LOG.fine("== Created ExtensionFramework ==\nEXT="+EXT.getAbsolutePath()+"\nMODULES="+MODULES.getAbsolutePath());
    }

    // The OSGi framework keeps running threads of its own, so it is told to
    // shut down when this object is about to be garbage collected. This method
    // is never guaranteed to be executed.
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "", t);
        }

        close();
    }

    /**
     * Mirror of addBundleListener; throws IllegalStateException unless the framework is ACTIVE.
     */
    public static void removeBundleListener(BundleListener l) {
        if (isStarted()) {
            extensionFramework.osgi.getBundleContext().removeBundleListener(l);
        } else {
            throw new IllegalStateException("Extension framework not started.");
        }
    }
    /**
     * Adds a bundle change listener to the framework's system bundle context.
     */
    public static void addBundleListener(BundleListener listener) {
        if (isStarted()) {
            extensionFramework.osgi.getBundleContext().addBundleListener(listener);
        } else {
            throw new IllegalStateException("Extension framework not started.");
        }
    }

    /**
     * Indicates if the framework is started or not.
     * @return {@code true} if started, else {@code false}.
     */
    public static boolean isStarted() {
        // Only the ACTIVE state counts, so during start before osgi.start returns, and while
        // stopping, every helper that checks this method throws IllegalStateException.
        return (extensionFramework != null && extensionFramework.osgi != null) ? extensionFramework.osgi.getState() == Framework.ACTIVE : false;
    }

    /**
     * Closes the extension framework, and stop all the bundles.
     */
    public static synchronized void close() {
        if (extensionFramework != null) {
            LOG.fine("Closing extension framework");
            try {
                // stop returns before the framework has fully stopped, so waitForStop blocks for
                // up to 10000 ms. The instance field is cleared only when neither call throws;
                // otherwise the warning is logged and the old instance stays.
                extensionFramework.osgi.stop();
                extensionFramework.osgi.waitForStop(10000);
                extensionFramework = null;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Extension framework could not shut down properly.", e);
            }
        }
    }
    
    /**
     * Used for reporting stages and some progress while opening the extension framework
     */
    public interface StartProgress {
        /**
         * Percent values come from cram against the total step count computed in start, so they
         * rise across all callbacks together. framework reports the fixed startup stages,
         * installing and starting report prioritized bundle names, and the service callbacks come
         * last.
         */
        public void framework(int percent, String message);
        public void installing(int percent, String message);
        public void starting(int percent, String message);
        
        /*
         * A service that is tracked from before the framework is started, as an
         * indicator that essential services have started.
         */
        public void expectedServiceStarted(int percent, String message);
        /**
         * Called with the presentable name just before waitForServices blocks on that service's
         * tracker.
         */
        public void waitingForExpectedService(String name);
        /**
         * Called once, from the finally block at the end of waitForServices, even when the final
         * wait is interrupted.
         */
        public void startupFullyCompleted();
    }

    /**
     * Pairs a service interface name, used to build an objectClass filter for an early
     * ServiceTracker, with the label passed to StartProgress and written to the shutdown log.
     */
    public static class ExpectedService {
        public final String className;
        public final String presentableName;
        public ExpectedService(String className, String presentableName) {
            this.className = className;
            this.presentableName = presentableName;
        }
    }

    /**
     * Turns a step count into a truncated percentage of valueHigh: cram(2, 88) is 2/88*100 = 2.27,
     * giving 2, and cram(50, 88) gives 56. Negative values are returned unchanged, and values
     * above valueHigh are not capped.
     */
    private static int cram(int value, int valueHigh) {
        if (value < 0) return value;
        return (int)((double)value / (double)valueHigh * 100D);
    }
    
    /**
     * Starts the extensions framework, if it's not already started.
     */
    public static synchronized void start(String version, boolean startMessenger, StartProgress progress, FeaturesService featuresService) throws IllegalStateException {
        // Only one instance per JVM: a second call throws before anything is created.
        if (extensionFramework != null) {
            throw new IllegalStateException("Framework already started");
        }
        LOG.fine("Starting extension-framework");

        // Names that fileinstall is told to start first, joined with ';' in loadProperties. These
        // are also the modules whose install and start reports drive the progress counter.
        List<String> prioritizedBundles = new ArrayList<>(Arrays.asList(
            "common-resources",
            "data-sources",
            "tpp2",
            "plugin-utils",
            "information-modeling",
            "store",
            "core-drawables",
            "core-models",
            "drawable",
            "measurement",
            "model-tree",
            "ui",
            "repository-session",
            "renderer",
            "router",
            "tools",
            "xml-serializer" // Want to read old models
        ));

        // Services that waitForServices blocks on, in this order; any one still missing after the
        // timeout ends the JVM.
        List<ExpectedService> expectedServices = new ArrayList<>(Arrays.asList(
                new ExpectedService(DataSourceFactory.class.getName(), "Data Source Factory"),
                new ExpectedService(MTConnectionFactory.class.getName(), "Connection Factory"),
                new ExpectedService(MTStore.class.getName(), "Store"),
                new ExpectedService(MTImportService.class.getName(), "Import Service")));

        AtomicInteger progressCounter = new AtomicInteger(0);
        // Total steps: 50 for the fixed framework stages (2+8+8+8+8+16), one per expected service,
        // and two per prioritized bundle (installed and started). With 4 services and 17 bundles
        // that is 50+4+34 = 88.
        int maxProgress = 50 + expectedServices.size() + (prioritizedBundles.size()*2);
                

        
        // The first report is 0 percent, sent before the instance exists.
        progress.framework(cram(progressCounter.get(), maxProgress), "Starting extension framework"); 
        try {
            // Assigned before anything else so that loadProperties can call getClass on it and the
            // helpers can reach it; the constructor also sets the 2c8.* system properties that
            // loadProperties reads.
            extensionFramework = new ExtensionFramework();
            
            progress.framework(cram(progressCounter.addAndGet(2), maxProgress), "Loading properties"); 
            // Kept as a raw Map because the activator list put into it below is not a String
            // value.
            Map frameworkProperties = loadProperties(version, startMessenger, prioritizedBundles);

            
            // Activators handed to the framework as system bundle activators
            ConfigStoreImpl configStore = new ConfigStoreImpl();
            SidebarListener sl = new SidebarListener();
            DocumentServiceListener dsl = new DocumentServiceListener();

            XMLBundleActivator xml = new XMLBundleActivator();

            DrawableIconFactoryImpl iconFactory = new DrawableIconFactoryImpl();
            WidgetFactoryImpl widgets = new WidgetFactoryImpl();            
            RepositoryPublishProfileLocatorActivator profiles = new RepositoryPublishProfileLocatorActivator();
            FOPBundleActivator fop = new FOPBundleActivator();
            StoreActivator store = new StoreActivator();
            FileCopyUploadActivator fileUpload = new FileCopyUploadActivator();
            CoreModelsActivator coreModels = new CoreModelsActivator();
            RendererActivator renderer = new RendererActivator();
            TextAttributeWidgets textWidgets = new TextAttributeWidgets();
            PluginsActivator plugins = new PluginsActivator();
            Activator osgiConfigurationAdmin = new Activator();
            org.apache.felix.scr.impl.Activator scrActivator = new org.apache.felix.scr.impl.Activator();

            List list = new ArrayList();
            list.add(new DocumentSourceReporterActivator());
            list.add(scrActivator);
            list.add(configStore);
            list.add(sl);
            list.add(dsl);
            list.add(xml);
            list.add(widgets);
            list.add(iconFactory);
            list.add(profiles);
            list.add(fop);
            list.add(store);
            list.add(fileUpload);
            list.add(coreModels);
            list.add(renderer);
            list.add(textWidgets);
            list.add(plugins);
            list.add(osgiConfigurationAdmin);
            
            // Felix starts these activator objects together with the system bundle, so their
            // services come up with the framework without being packaged as separate bundle files.
            frameworkProperties.put("felix.systembundle.activators", list);

            // Takes the first FrameworkFactory that ServiceLoader finds on the class path; the
            // framework properties are handed over only at creation.
            ServiceLoader<FrameworkFactory> factoryLoader = ServiceLoader.load(FrameworkFactory.class);

            Iterator<FrameworkFactory> it = factoryLoader.iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("Could not find any OSGi framework");
            } else {
                extensionFramework.osgi = it.next().newFramework(frameworkProperties);
            }

            progress.framework(cram(progressCounter.addAndGet(8), maxProgress), "Initializing module framework");
            // init moves the framework to STARTING and gives it a usable system bundle context, so
            // trackers, listeners and services can be set up before any bundle is activated.
            extensionFramework.osgi.init();

            // The system bundle context used for all of the setup below.
            BundleContext context = extensionFramework.osgi.getBundleContext();

            // Now in the framework setup, and can start early trackers of required services
            LinkedHashMap<ServiceTracker, String> trackers = new LinkedHashMap<>();
            
            // Trackers are opened now so that a service registered at any later point in startup
            // is caught; the LinkedHashMap keeps the expectedServices order for waitForServices. A
            // filter syntax error becomes a RuntimeException, which the catch at the end of start
            // does not handle.
            expectedServices.forEach(expectedService -> {
                try {
                    Filter filter = context.createFilter("(objectClass=" + expectedService.className + ")");
                    ServiceTracker st = new ServiceTracker(context, filter, null);
                    st.open();
                    trackers.put(st, expectedService.presentableName);
                } catch (InvalidSyntaxException e) {
                    throw new RuntimeException(e);
                }
            });

            // Here we are ready to declare the framework has been at least initialized
            progress.framework(cram(progressCounter.addAndGet(8), maxProgress), "Module framework initialized (not started)");
            
            // Defaults to true: the service-hooks bundle is installed unless the property holds a
            // string other than exactly true.
            String useDocumentCache = System.getProperty("se.pelrabex.service.hooks.wiring.DocumentSourceHook.enabled", "true");
            if ("true".equals(useDocumentCache)) {
                // Throws RuntimeException when lib holds no matching jar.
                File serviceHook = findServiceHookBundle();
                try (InputStream in = new FileInputStream(serviceHook)) {
                    // Installed from a stream under a plain location string with no URI scheme, so
                    // getInstalledPlugins skips it on location alone; the systemBundles entry also
                    // excludes it.
                    Bundle b = context.installBundle("mt-service-hooks", in);
                    extensionFramework.systemBundles.add(b);
                } catch (IOException ex) {
                    throw new RuntimeException("Failed to start mt-service-hooks", ex);
                }
            }
            
            File jar = findFileInstallerBundle();
            try (InputStream in = new FileInputStream(jar)) {
                Bundle b = context.installBundle("fileinstall", in);
                extensionFramework.systemBundles.add(b);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to start fileinstall", ex);
            }
            // Starts each bundle installed above; a BundleException here is caught at the end of
            // start, logged, and marks the bundle cache invalid.
            for (Bundle b : extensionFramework.systemBundles) {
                b.start();
            }

            // These services are registered before the framework is started,
            // so they exist before any bundle is started.
            

            progress.framework(cram(progressCounter.addAndGet(8), maxProgress), "Registering embedded services");            
            
            // Auth and identity objects come from static MTAuth accessors and are registered
            // without service properties.
            context.registerService(AuthService.class, MTAuth.getAuthService(), null);
            context.registerService(UserIdentity.class, MTAuth.getUserIdentity(), null);
            
            // One property per authorized plugin id, each with the value authorized, so a consumer
            // can select the ticket with a filter of the form (id=authorized).
            Dictionary productTicketProperties = new Hashtable();
            for (String id : MTAuth.getProductTicket().getAuthorizedPlugins()) {
                productTicketProperties.put(id, "authorized");
            }

            // Same pattern for features: each enabled feature's claim name maps to enabled on the
            // Features registration.
            Dictionary featureProperties = new Hashtable();
            for (FeaturesService.FeaturesEnum feature : featuresService.getEnabledFeatures()) {
                featureProperties.put(feature.getClaimName(), "enabled");
            }
            
            context.registerService(ProductTicket.class, MTAuth.getProductTicket(), productTicketProperties);
            context.registerService(Features.class, featuresService, featureProperties);
            // Four exporters registered under one interface; getServices(ModelImageExporter.class)
            // returns all of them.
            context.registerService(ModelImageExporter.class, new EMFImageExporter(), null);
            context.registerService(ModelImageExporter.class, new EPSImageExporter(), null);
            context.registerService(ModelImageExporter.class, new PNGImageExporter(), null);
            context.registerService(ModelImageExporter.class, new SVGImageExporter(), null);
            // The prefix decorator is offered only when the application profile asks for object
            // identity.
            if (ApplicationProfileDudemeister.instance().isUseObjectIdentity()) {
                context.registerService(ModelDecorator.class, new PrefixDecorator(), null);
            }
            context.registerService(ApplicationSettings.class, new ApplicationSettingsService(), null);
            context.registerService(CommandLineTask.class, new ExportAllTask(), null);
            context.registerService(PublishActions.class, new PublicationNotifierActions(), null);

            Hashtable<String, String> properties = new Hashtable<>();
            // The empty DrawableSetting carries its value in the setting property, read from
            // application properties with mt-core-drawables as the default.
            String coreDrawables = ApplicationProperties.getProperty("coreDrawables", "mt-core-drawables");
            properties.put("setting", coreDrawables);
            context.registerService(DrawableSetting.class, new DrawableSetting() {}, properties);

            // Copy-on-write so the service listener below can add and remove entries while
            // getPasswordAuthentication is streaming over the list.
            List<Authenticator> authenticators = new CopyOnWriteArrayList<>();
            
            //install a default system proxy authenticator
            java.net.Authenticator.setDefault(new java.net.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Asks each registered extension Authenticator in list order, passing the URL,
                    // a proxy flag and the site. The first non-empty Optional wins and flatMap
                    // unwraps the nested Optional; only when none answers does ProxySetup supply
                    // credentials from the request type, protocol, host and port.
                    return (PasswordAuthentication) authenticators.stream()
                            .map(auth -> auth.authenticate(getRequestingURL(), getRequestorType() == RequestorType.PROXY, getRequestingSite()))
                            .filter(userPass -> userPass.isPresent())
                            .findFirst()
                            .flatMap(a -> a)
                            .orElseGet(() -> ProxySetup.getProxyAuthentication(getRequestorType(), getRequestingProtocol(), getRequestingHost(), getRequestingPort()));
                }
            });
            
            try {
                // A service listener receives events, not already existing services, so only
                // Authenticator registrations made after this point reach the list; the filter
                // limits events to that interface. UNREGISTERING removes the object returned by
                // getService.
                context.addServiceListener((ServiceEvent event) -> {
                    if (event.getType() == ServiceEvent.REGISTERED) {
                        authenticators.add((Authenticator) context.getService(event.getServiceReference()));
                    } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                        authenticators.remove((Authenticator) context.getService(event.getServiceReference()));
                    }
                }, "(objectClass=" + Authenticator.class.getName() + ")");
            } catch (InvalidSyntaxException ex) {
                throw new RuntimeException(ex);
            }

            // OK.. everything is ready.. all the required services are registered, 
            // we can start the framework.
            
            progress.framework(cram(progressCounter.addAndGet(8), maxProgress), "Starting module framework");
            
            // Logging listeners are added before start so that the bundle and service events of
            // startup itself are logged.
            setupEventLogging(context);

            CountDownLatch cdl = new CountDownLatch(1);
            // Added before osgi.start so the STARTED event cannot be missed; await below has no
            // timeout and blocks until the framework reports it.
            context.addFrameworkListener(event -> {
                if (event.getType() == FrameworkEvent.STARTED) {
                    cdl.countDown();
                }
            });

            extensionFramework.osgi.start();
            
            cdl.await();

            progress.framework(cram(progressCounter.addAndGet(16), maxProgress), "Module framework started.");
            
            
            CountDownLatch modulesStarted = new CountDownLatch(1);
            // Names still to be reported as started; onBundleStarted counts the latch down once
            // the set is empty.
            Set<String> missingModules = new HashSet<>(prioritizedBundles);
            
            // Reports an installation only for names still in missingModules, so a name already
            // reported as started is not reported again.
            Consumer<String> onBundleInstalled = name -> {
                if (missingModules.contains(name)) {
                    progress.installing(cram(progressCounter.incrementAndGet(), maxProgress), name);
                }
            };
            // remove returns true only the first time a name is seen, so each prioritized bundle
            // advances progress once even if its start is reported twice.
            Consumer<String> onBundleStarted = name -> {
                if (missingModules.remove(name)) {
                    progress.starting(cram(progressCounter.incrementAndGet(), maxProgress), name);
                }
                if (missingModules.isEmpty()) {
                    modulesStarted.countDown();                
                }
            };
            
            // Bundles that are already installed or active won't send events, so report what the framework already has
            Stream.of(context.getBundles()).forEach((bundle) -> {
                // Bundles in other states, such as RESOLVED, are not reported here; a later
                // STARTED event can still report them.
                switch (bundle.getState()) {
                    case Bundle.INSTALLED:
                        onBundleInstalled.accept(bundle.getSymbolicName());
                        break;
                    case Bundle.ACTIVE:
                        onBundleInstalled.accept(bundle.getSymbolicName());
                        onBundleStarted.accept(bundle.getSymbolicName());
                        break;
                }
            });
            
            // The modules are built into the program: their activators started with the system bundle
            prioritizedBundles.forEach(onBundleStarted);

            // After the loop above removed every prioritized name, missingModules is empty and
            // modulesStarted has already been counted down, so events arriving here no longer
            // change the progress counter.
            context.addBundleListener(evt -> {
                switch (evt.getType()) {
                    case BundleEvent.INSTALLED:
                        onBundleInstalled.accept(evt.getBundle().getSymbolicName());
                        break;
                    case BundleEvent.STARTED:
                        onBundleStarted.accept(evt.getBundle().getSymbolicName());
                        break;
                }
            });
            
            // Blocks the caller, still holding the class lock taken by start, until every expected
            // service appears or the process exits.
            waitForServices(trackers, progressCounter, maxProgress, progress, modulesStarted);
        } catch (IllegalStateException | BundleException | InterruptedException ex) {
            // Only these three exception types are caught; a RuntimeException from the steps above
            // reaches the caller. Marking the cache invalid makes loadProperties clean the bundle
            // storage on the next start.
            LOG.log(Level.INFO, "Could not create extension framework: ", ex);
            markBundleCacheInvalid(ex);
        }
    }

    /**
     * The bundle listener is synchronous, so logBundleEvent runs while the framework delivers each
     * event; the service listener has no filter and logs every service event.
     */
    private static void setupEventLogging(BundleContext context) {
        //listen for bundle events
        context.addBundleListener((SynchronousBundleListener) event -> {
            logBundleEvent(event);
        });

        context.addServiceListener(event -> {
            logServiceEvent(event);
        });

    }

    private static void logServiceEvent(ServiceEvent event) {
        // Names the service by its service-id property when that is a String, otherwise by the
        // registering bundle's symbolic name.
        Object serviceId = event.getServiceReference().getProperty("service-id");
        String name = serviceId instanceof String ? (String) serviceId : event.getServiceReference().getBundle().getSymbolicName();
        String eventName;
        Level logLevel;
        // Registration, change and unregistration log at FINE; any other type falls to WARNING as
        // unknown.
        switch (event.getType()) {
            case ServiceEvent.REGISTERED: {
                eventName = "registered";
                logLevel = Level.FINE;
            }
            break;
            case ServiceEvent.MODIFIED: {
                eventName = "modified";
                logLevel = Level.FINE;
            }
            break;
            case ServiceEvent.UNREGISTERING: {
                eventName = "unregistered";
                logLevel = Level.FINE;
            }
            break;
            default: {
                eventName = "unknown";
                logLevel = Level.WARNING;
            }
        }
        // logp with empty class and method names records those exact source names instead of
        // letting the logger infer a caller.
        LOG.logp(logLevel, "", "", "Service " + name + " " + eventName);
    }

    private static void logBundleEvent(BundleEvent event) {
        // Events for the framework's own system bundle are skipped.
        if ("org.apache.felix.framework".equals(event.getBundle().getSymbolicName())) {
            return;
        }
        
        String eventName;
        Level logLevel;
        // Lifecycle transitions log at FINE; UPDATED, UNINSTALLED and LAZY_ACTIVATION log at INFO;
        // any other type logs at WARNING as unknown.
        switch (event.getType()) {

            case BundleEvent.INSTALLED: {
                eventName = "installed";
                logLevel = Level.FINE;
            }
            break;
            case BundleEvent.STARTED: {
                eventName = "started";
                logLevel = Level.FINE;
            }
            break;
            case BundleEvent.STOPPED: {
                logLevel = Level.FINE;
                eventName = "stopped";
            }
            break;
            case BundleEvent.UPDATED: {
                logLevel = Level.INFO;
                eventName = "updated";
            }
            break;
            case BundleEvent.UNINSTALLED: {
                logLevel = Level.INFO;
                eventName = "uninstalled";
            }
            break;
            case BundleEvent.RESOLVED: {
                eventName = "resolved";
                logLevel = Level.FINE;
            }
            break;
            case BundleEvent.UNRESOLVED: {
                logLevel = Level.FINE;
                eventName = "unresolved";
            }
            break;
            case BundleEvent.STARTING: {
                eventName = "starting";
                logLevel = Level.FINE;
            }
            break;
            case BundleEvent.STOPPING: {
                eventName = "stopping";
                logLevel = Level.FINE;
            }
            break;

            case BundleEvent.LAZY_ACTIVATION: {
                logLevel = Level.INFO;
                eventName = "lazy activation";
            }
            break;
            default: {
                logLevel = Level.WARNING;
                eventName = "unknown";
            }
        }
        LOG.logp(logLevel, "", "", "Bundle " + event.getBundle().getSymbolicName() + " " + eventName);
    }

    /**
     * Writes the marker only when the bundlecache directory exists. The text is the fixed notice,
     * or the throwable's message followed by its stack trace when one is given. loadProperties
     * deletes the marker on the next start and treats its presence as a reason to clean the
     * framework storage. A write failure is logged at INFO and not rethrown.
     */
    public static void markBundleCacheInvalid(Throwable t) {
        try {
            File localDir = new File(System.getProperty("2c8.appdata.local"));
            File bundleCacheDir = new File(localDir, "bundlecache");
            if (bundleCacheDir.exists()) {
                final Path invalid = bundleCacheDir.toPath().resolve("cache.invalid");
                String output = "Bundle cache will be cleared on next startup.";

                if (t != null) {
                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    output = t.getMessage() + "\n" + sw.toString();
                }

                Files.writeString(invalid, output);
            }
        } catch (IOException ex) {
            LOG.log(Level.INFO, null, ex);
        }
    }
    
    /**
     * matches tests the whole file name, so fileinstall-x.jar qualifies but my-fileinstall-x.jar
     * and fileinstall-x.jar.bak do not.
     */
    private static final BiPredicate<Path, BasicFileAttributes> FILE_INSTALLER_PREDICATE = new BiPredicate<Path, BasicFileAttributes>() {
        @Override
        public boolean test(Path path, BasicFileAttributes attr) {
            String fileName = path.getFileName().toString();
            return fileName.matches("fileinstall-.*\\.jar");
        }
    };

    /**
     * Searches only lib under the working directory, at depth 1; when several jars match, findAny
     * may return any one of them. Both a missing match and an I/O error throw RuntimeException.
     */
    private static File findFileInstallerBundle() {
        Path executionDirectory = Paths.get(System.getProperty("user.dir"), "lib");
        try (Stream<Path> paths = Files.find(executionDirectory, 1, FILE_INSTALLER_PREDICATE) ) {
            return paths.findAny().orElseThrow(() -> new RuntimeException("No fileinstall bundle found")).toFile();
        } catch (IOException ex) {
            throw new RuntimeException("Failed to find fileinstall bundle", ex);
        }
    }
    
    private static final BiPredicate<Path, BasicFileAttributes> SERVICE_HOOKS_PREDICATE = new BiPredicate<Path, BasicFileAttributes>() {
        @Override
        public boolean test(Path path, BasicFileAttributes attr) {
            String fileName = path.getFileName().toString();
            // Unlike the fileinstall pattern, no dash is required after the prefix, so
            // service-hooks.jar also qualifies.
            return fileName.matches("service-hooks.*\\.jar");
        }
    };
    
    /**
     * Same lookup as findFileInstallerBundle, using the service-hooks pattern and its own error
     * messages.
     */
    private static File findServiceHookBundle () {
        Path executionDirectory = Paths.get(System.getProperty("user.dir"), "lib");
        try (Stream<Path> paths = Files.find(executionDirectory, 1, SERVICE_HOOKS_PREDICATE) ) {
            return paths.findAny().orElseThrow(() -> new RuntimeException("No service-hooks bundle found")).toFile();
        } catch (IOException ex) {
            throw new RuntimeException("Failed to find service-hooks bundle", ex);
        }
    }

    /**
     * Visits trackers in insertion order and gives each its own full timeout, so with four
     * services and the default 90 seconds, startup can block for up to 360 seconds. It then waits
     * up to 30 more seconds on modulesStarted.
     */
    private static void waitForServices(
            Map<ServiceTracker, String> trackers, 
            AtomicInteger progressCounter, 
            int maxProgress, 
            StartProgress progress, 
            CountDownLatch modulesStarted) {
        
        for (Map.Entry<ServiceTracker, String> tracked : trackers.entrySet()) {
            ServiceTracker st = tracked.getKey();
            String name = tracked.getValue();

            // Read again for each service from se.pelrabex.waitForServicesTimeout, in seconds,
            // defaulting to 90; a non-numeric value throws NumberFormatException.
            Duration serviceTimeout = Duration.ofSeconds(Integer.parseInt(System.getProperty("se.pelrabex.waitForServicesTimeout", "90")));
            
            try {
                progress.waitingForExpectedService(name);

                // If the service doesn't show up within the timeout, the application is shut down.
                Object service = st.waitForService(serviceTimeout.toMillis());

                if (service == null && name.equals("Activation")) {
                    // The application is never closed due to Activation's absence; keep waiting for it.
                    do {
                        service = st.waitForService(10000);
                    } while (service == null);
                } else if (service == null) {
                    LOG.log(Level.SEVERE, "The required service '"+ name +"' is not started after a waiting period of " + serviceTimeout.getSeconds() + "  seconds. Shutting down the application.");
                    
                    // Ends the JVM with status -1 instead of returning, so the caller of start
                    // never sees this failure as an exception.
                    System.exit(-1);
                } else {
                    progress.expectedServiceStarted(cram(progressCounter.incrementAndGet(), maxProgress), name);
                }
                // The tracker is closed once its wait has ended.
                st.close();
            } catch (InterruptedException ex) {
                // An interrupted wait stops the framework through close, but the loop still goes
                // on to the next tracker.
                LOG.log(Level.SEVERE, null, ex);
                close();
            }
        }
        
        //now wait for all modules to start
        try {
            // The boolean result is ignored, so after 30 seconds startup is reported as complete
            // whether or not all modules started.
            modulesStarted.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            return;
        } finally {
            progress.startupFullyCompleted();
        }
    }

    /**
     * Returns the framework's system bundle context.
     *
     * @return BundleContext
     */
    public static BundleContext getContext() {
        if (isStarted()) {
            return extensionFramework.osgi.getBundleContext();
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Returns a service tracker for the specified class name.
     *
     * @param className Name of the class to be tracked.
     * @return ServiceTracker.
     */
    public static ServiceTracker createServiceTracker(String className) {
        if (isStarted()) {
            BundleContext framework = extensionFramework.osgi.getBundleContext();
            // Returned unopened: the caller must call open before it tracks anything, and close
            // when done.
            ServiceTracker st = new ServiceTracker(framework, className, null);
            return st;
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Builds an LDAP filter from the properties map plus objectClass and, when given,
     * component.name, then opens a tracker, waits up to timeout milliseconds and returns the
     * service or empty. When the caller passes a map, these entries are written into that same
     * map. An interrupt yields empty.
     */
    public static Optional<Object> waitForServices(String className, String componentName, Map<String, String> properties, long timeout) {
        Objects.requireNonNull(className);

        BundleContext framework = extensionFramework.osgi.getBundleContext();
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(Constants.OBJECTCLASS, className);

        if (componentName != null) {
            properties.put("component.name", componentName);
        }

        // Folds the entries pairwise in map iteration order: one entry gives (a=1), two give
        // (&(a=1)(b=2)), and a third nests as (&(&(a=1)(b=2))(c=3)). The combiner is used only by
        // parallel streams, and this stream is sequential.
        String filterString = properties.entrySet().stream().map(entry -> "(" + entry.getKey() + "=" + entry.getValue() + ")").reduce("", (prev, cur) -> prev.isEmpty() ? cur : "(&" + prev + cur + ")", (a, b) -> a);
        ServiceTracker st;
        try {
            Filter filter = framework.createFilter(filterString);
            st = new ServiceTracker(framework, filter, null);
        } catch (InvalidSyntaxException ex) {
            throw new RuntimeException(ex);
        }
        try {
            st.open();
            st.waitForService(timeout);
            // The result of waitForService is not used; getService is read after the wait, and the
            // finally block closes the tracker on every path.
            return Optional.ofNullable(st.getService());
        } catch (InterruptedException e) {
            return Optional.empty();
        } finally {
            st.close();
        }
    }

    public static <T> Optional<T> waitForServices(Class<T> serviceClass, String componentName, Map<String, String> properties, long timeout) {
        Optional<Object> serviceOP = waitForServices(serviceClass.getName(), componentName, properties, timeout);
        // A service that is not an instance of serviceClass becomes empty instead of causing a
        // ClassCastException.
        return serviceOP.filter(serviceClass::isInstance).map(obj -> (T)obj);
    }

    
    /**
     * Fetches every reference registered under the class name and the service object for each. Any
     * exception is logged and the services gathered so far are returned. The list is empty, not
     * null, when nothing is registered.
     */
    public static <T> List<T> getServices(Class<T> clazz) {
        if (isStarted()) {
            BundleContext framework = extensionFramework.osgi.getBundleContext();
            List<T> result = new ArrayList();
            try {
                ServiceReference[] refs = framework.getServiceReferences(clazz.getName(), null);
                if (refs != null) {
                    for (ServiceReference ref : refs) {
                        result.add((T) framework.getService(ref));
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, null, ex);
            }
            return result;
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    public static <T> T getService(Class<T> clazz) {
        List<T> list = getServices(clazz);
        // First element of getServices, or null when none is registered.
        return list.isEmpty() ? null : list.get(0);
    }
    
    /**
     * Gets a service registered with the extension framework.
     *
     * @param className Name of the class representing the service.
     * @param filter Filter specification.
     * @return A registered service, or null, if none is registered under the
     * specified class name.
     */
    public static Object getService(String className, String filter) {
        if (isStarted()) {
            try {
                // A null filter matches any service of the class; refs is null when nothing
                // matches, which is logged as a warning and yields null.
                ServiceReference[] refs = extensionFramework.osgi.getBundleContext().getServiceReferences(className, filter);

                if (refs != null) {
                    return extensionFramework.osgi.getBundleContext().getService(refs[0]);
                } else {
                    LOG.log(Level.WARNING, "No service found: " + className);
                }
            } catch (InvalidSyntaxException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        } else {
            throw new IllegalStateException("Framework not started");
        }
        return null;
    }

    /**
     * Returns all plugins that are installed in the plugin folder.
     *
     * @return a list of installed plugins
     */
    public static List<Bundle> getInstalledPlugins() {

        // A bundle counts as a plugin when its location is a file URI whose parent directory is
        // not MODULES and it is not in systemBundles. For example, a jar in the ext folder
        // qualifies while one directly in modules does not. Bundle id 0, the system bundle, is
        // skipped, and a location that is not a valid URI is logged and skipped.
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        }

        List<Bundle> toRet = new LinkedList<>();
        Bundle[] bundles = extensionFramework.osgi.getBundleContext().getBundles();

        for (Bundle bundle : bundles) {
            /** Filters all the system bundles */
            if (bundle.getBundleId() == 0) {
                continue;
            }
            
            /**
             * Shows plugins grabbed directly from the plugin folder
             */
            try {
                URI uri = new URI(bundle.getLocation());
                if ("file".equals(uri.getScheme())) {
                    // new File(URI) accepts only an absolute, hierarchical file URI without query
                    // or fragment.
                    File location = new File(uri);
                    if (!extensionFramework.MODULES.equals(location.getParentFile())) {
                        if (!extensionFramework.systemBundles.contains(bundle)) {
                            toRet.add(bundle);
                        }
                    }
                }
            } catch (URISyntaxException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        return toRet;
    }

    public static List<Bundle> getInstalledModules() {

        // The folder complement of getInstalledPlugins: only bundles whose file location sits
        // directly in MODULES are returned. Locations starting with java.util.zip.ZipFile are
        // skipped before URI parsing, and a non-file scheme gives a null location and is left out.
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        }

        List<Bundle> toRet = new LinkedList<>();
        Bundle[] bundles = extensionFramework.osgi.getBundleContext().getBundles();

        for (Bundle bundle : bundles) {
            /** Filters all the system bundles */
            if (bundle.getBundleId() == 0) {
                continue;
            }
            
            /**
             * Shows bundles grabbed directly from the modules folder
             */
            try {
                
                if (!bundle.getLocation().startsWith("java.util.zip.ZipFile")) {
                    URI uri = new URI(bundle.getLocation());
                    File location = "file".equals(uri.getScheme()) ? new File(uri) : null;

                    if (location != null && extensionFramework.MODULES.equals(location.getParentFile())) {
                        toRet.add(bundle);
                    }
                }
            } catch (URISyntaxException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

        }
        return toRet;
    }

    /**
     * Registers from the system bundle context; the dictionary is passed through unchanged as the
     * service properties.
     */
    public static ServiceRegistration registerService(String interfaceName, Object implementation, Dictionary dontBother) {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        }

        return extensionFramework.osgi.getBundleContext().registerService(interfaceName, implementation, dontBother);
    }

    /**
     * Gets the first available store.
     *
     */
    public static MTStore getStore() {

        // Takes whatever getService(String, String) returns with no filter; when nothing is
        // registered it throws IllegalStateException instead of returning null.
        MTStore store = (MTStore) getService(MTStore.class.getName(), null);

        if (store == null) {
            throw new IllegalStateException("No MTStore has been registered with the extension framework.");
        }

        return store;
    }

    /**
     *
     * @return the properties defined in felix.properties, possibly with some
     * overrides
     */
    private static Properties loadProperties(String version, boolean startMessenger, List<String> prioritizedBundles) {

        // Starts from felix.properties on the class path, prepends the API packages, then
        // overrides storage, configuration admin, boot delegation, class loader parent and
        // fileinstall settings. It must run after the instance exists, since it loads the resource
        // through that instance and reads the 2c8.* system properties the constructor set.
        InputStream propertyStream = null;

        try {

            // We will try to get the felix.properties file from the class path
            
            URL url = extensionFramework.getClass().getResource("/felix.properties");
            URLConnection connection = url.openConnection();
            propertyStream = connection.getInputStream();

            Properties properties = new Properties();
            properties.load(propertyStream);

            addApiPackages(properties);

            boolean alwaysClearBundlecache = true;
            File localDir = new File(System.getProperty("2c8.appdata.local"));
            File bundleCacheDir = new File(localDir, "bundlecache");
            if (!bundleCacheDir.exists()) {
                bundleCacheDir.mkdirs();
            }
            // deleteIfExists returns true exactly when the marker written by
            // markBundleCacheInvalid was present, and removes it.
            boolean previousErrors = java.nio.file.Files.deleteIfExists(bundleCacheDir.toPath().resolve("cache.invalid"));
            String previousModules = ApplicationProperties.getProperty("framework.modulesPath");
            String currentModules = System.getProperty("2c8.modules");
            // alwaysClearBundlecache is true, so this branch runs on each start: the storage is
            // cleaned on first init, and the current modules path is saved to application
            // properties.
            if (alwaysClearBundlecache || previousErrors || !currentModules.equals(previousModules)) {
                properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
                
                // remember the current modules path for the next startup
                ApplicationProperties.setProperty("framework.modulesPath", currentModules);
                ApplicationProperties.storeProperties();
            }
            
            // Framework storage is the canonical bundlecache path, the same directory
            // markBundleCacheInvalid writes into.
            properties.put(Constants.FRAMEWORK_STORAGE, bundleCacheDir.getCanonicalPath());
            
            // Configuration admin storage, kept in the roaming 2c8 directory.
            File roamingDir = new File(System.getProperty("2c8.appdata.roaming"));
            File configDir = new File(roamingDir, "felix-config");
            
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            // Requires 2c8.appdata.roaming to be set; the folder is created on demand, and its
            // canonical path goes to felix.cm.dir.
            properties.put("felix.cm.dir", configDir.getCanonicalPath());

            // For these packages every bundle delegates class loading to its parent loader,
            // without needing a matching Import-Package.
            properties.put(Constants.FRAMEWORK_BOOTDELEGATION,  "org.jvnet.substance.swingx, " +
                                                                "org.jdesktop.swingx.plaf, " +
                                                                "org.jdesktop.swingx, " +
                                                                "org.netbeans.lib.profiler.server, " +
                                                                "org.netbeans.lib.profiler.server.*, " +
                                                                "se.pelrabex.mt.ui.tabs.nicetabs");

            // Bundles use the application class loader as their parent.
            properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);

            // The filter is a regular expression on file names: the negative lookahead rejects any
            // name starting with Messenger, and .* accepts the rest.
            if (!startMessenger) {
                // Notify fileinstall to not track Messenger.
                properties.put("felix.fileinstall.filter", "(?!Messenger.*)(.*)");
            }

            // Poll interval in milliseconds, also set as a system property so that code reading it
            // from the JVM sees the same value.
            properties.put("felix.fileinstall.poll", "2000");
            System.setProperty("felix.fileinstall.poll", "2000");
            // fileinstall watches both the ext folder and the modules folder, given as a
            // comma-separated list built from the properties the constructor published.
            properties.put("felix.fileinstall.dir", System.getProperty("2c8.ext")+","+System.getProperty("2c8.modules"));
            // Prioritized names joined with semicolons; the first three give
            // common-resources;data-sources;tpp2.
            properties.put("felix.fileinstall.prioritized", prioritizedBundles.stream().collect(Collectors.joining(";")));

            return properties;

        } catch (IOException ex) {
            // An I/O failure becomes IllegalStateException, which start catches by marking the
            // bundle cache invalid.
            throw new IllegalStateException("Could not find default OSGi properties or could not open the stream", ex);
        } finally {
            closeStream(propertyStream, "Error while closing OSGi property stream.");
        }
    }

    /**
     * Closes a possibly null stream, logging any failure at SEVERE with the given message without
     * rethrowing.
     */
    private static void closeStream(InputStream stream, String msgOnError) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, msgOnError, ex);
            }
        }
    }

    /**
     * Prepends every entry of api-packages.properties to the extra system packages property as
     * "package; version=value, ". An entry a.b=1.0 and an existing value x.y give a.b;
     * version=1.0, x.y. Entry order follows Properties iteration order.
     */
    private static void addApiPackages(Properties props) throws IOException {
        String propName = Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA;

        String current = props.getProperty(propName);

        StringBuilder sb = new StringBuilder();

        Properties apiProps = new Properties();
        apiProps.load(ExtensionFramework.class.getResourceAsStream("/api-packages.properties"));

        for (Map.Entry entry : apiProps.entrySet()) {
            String pkg = entry.getKey().toString();
            String version = entry.getValue().toString();
            sb.append(pkg).append("; version=").append(version).append(", ");
        }

        String newValue = sb.toString() + current;

        props.setProperty(propName, newValue);
    }


}
