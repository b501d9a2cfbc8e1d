package galvovan;

import com.sun.javafx.webkit.WebConsoleListener;

import galvovan.gui.MainFrame;
import galvovan.gui.Splash;
import galvovan.gui.SplashScreen;
import galvovan.gui.StatusGroupCombo;
import galvovan.gui.SwitchLanguageIcon;
import galvovan.gui.VideoSplashScreen;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.gui.objectinfo.StatusAvatarIcon;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;
import galvovan.url.CustomURLStreamHandlerFactory;
import galvovan.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.binder.SearchPage;
import se.pelrabex.mt.shell.binder.WorkspaceStartPage;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.usagemonitor.UsageMonitor;

public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());

    /**
     * System property holding the base url, if any.
     */
    public static final String BASE_URL_PROPERTY = "2c8.base.url";

    /**
     * Used for timing how long the application takes to start.
     */
    public static final long start = System.nanoTime();

    private static ResourceBundle langBundle;
    private static ShellImpl shell;
    private static final boolean IS_BETA = false;
    private static final int BETA_VERSION = 4;
    private static final boolean IS_RELEASE_CANDIDATE = false;
    private static final int RELEASE_CANDIDATE_VERSION = 1;
    private static final int MAJOR_VERSION = 2026;
    private static final int MINOR_VERSION = 1;
    private static final int TINY_VERSION = 11;
    private static final Version VERSION =
            new Version(MAJOR_VERSION, MINOR_VERSION, TINY_VERSION, IS_BETA, IS_RELEASE_CANDIDATE, BETA_VERSION,
                    RELEASE_CANDIDATE_VERSION, false);

    public static final String OS_NAME = System.getProperty("os.name");
    /**
     * Case-insensitive prefix match, so OS names starting with either "Mac OS X" or "Darwin" count
     * as macOS.
     */
    public static final boolean MAC_OS_X = OS_NAME.toLowerCase().startsWith("mac os x")
            || OS_NAME.toLowerCase().startsWith("darwin");
    public static final boolean MAC_RETINA = MAC_OS_X && GraphicsUtil.isRetinaDisplay();
    public static final boolean LINUX = OS_NAME.toLowerCase().startsWith("linux");
    public static final boolean WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

    /**
     * Equals the digits of 2026, 1 and 11 written together; it is a separate literal, not computed
     * from the version fields above.
     */
    private static final int CLIENT_BUILD = 2026111;
    private static MainFrame mainFrame;
    private static boolean mIsTerminating = false;
    private static final boolean commandLineServer = false;
    private static Integer waitCursorInvocationCount = 0;
    private static Splash splash;

    public static Optional<Shell> getShell() {
        return Optional.ofNullable(shell);
    }

    private static MTStore getStore() {
        return ExtensionFramework.getStore();
    }

    /**
     * Open a model.
     *
     * @param model the model to open
     */
    public static void open(MTModelHeader model) {
        // Requires the shell created in runGUI; before that, shell is null.
        shell.open(model);
    }

    /**
     * open a symbol (edit in a new editor)
     *
     * @param symbol the symbol to open
     */
    public static void open(MTSymbolHeader symbol) {
        shell.edit(symbol, 0, 0, "");
    }

    /**
     * Display a wait cursor on the glass pane of the main frame
     */
    public static void displayWaitCursor() {
        displayWaitCursor(false);
    }

    /**
     * The counter is only read and changed on the EDT, so calls from other threads are queued.
     * Only the first of nested calls sets the shell busy, and each call must be paired with
     * hideWaitCursor. With block true, the caller waits until the count has been raised. With no
     * main frame, nothing is counted.
     */
    private static void displayWaitCursor(boolean block) {
        Runnable runnable = () -> {
            if (getMainFrame() != null) {

                if (waitCursorInvocationCount == 0) {
                    shell.setBusy(true);
                }
                waitCursorInvocationCount++;
            }

        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            if (block) {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (InterruptedException | InvocationTargetException ex) {
                    Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }
    }

    /**
     * Repeating 800 ms timer started by hideWaitCursor. It hides the glass pane only if no new
     * wait cursor was requested meanwhile; otherwise it keeps firing until the count is back to
     * zero. Listeners added by returnToRepositoryManager fire on the same ticks.
     */
    private static final Timer hideWaitCursorTimer = new Timer(800, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (waitCursorInvocationCount <= 0) {
                hideWaitCursorTimer.stop();
                Application.getMainFrame().setGlassPaneVisible(false);
            }
        }

    });

    private static SwitchLanguageIcon switchLanguageIcon;

    /**
     * Hide the wait cursor on the glass pane of the main frame
     *
     * @see Application#displayWaitCursor()
     */
    public static void hideWaitCursor() {
        // Mirrors displayWaitCursor. The last release clears busy, clamps the count to zero so
        // extra releases cannot push it negative, and starts the hide timer instead of hiding the
        // glass pane at once. With no main frame, the count is left untouched.
        Runnable runnable = () -> {
            if (getMainFrame() != null) {
                waitCursorInvocationCount--;
                if (waitCursorInvocationCount <= 0) {
                    shell.setBusy(false);
                    waitCursorInvocationCount = 0;
                    hideWaitCursorTimer.start();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * @return the main frame
     */
    public static MainFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Returns the version of this build.
     *
     * @return The version.
     */
    public static Version getVersion() {
        return VERSION;
    }

    /**
     * Returns the client build number for this build.
     *
     * @return The client build number.
     */
    public static int getClientBuild() {
        return CLIENT_BUILD;
    }

    /**
     * Returns a version name for this build.
     *
     * @return The version name.
     */
    public static String getVersionName() {
        return VERSION.toString();
    }

    /**
     * On macOS the JavaFX toolkit is started explicitly before the shell is built; elsewhere it is
     * started through the "use.javafx" runnable registered in initGUI. The shell is created on the
     * startup thread and the rest on the EDT.
     */
    public static void runGUI() {
        run(true, () -> {
            if (MAC_OS_X) {
                try {
                    Platform.startup(() -> {
                    });
                } catch (IllegalStateException ex) {
                    LOG.info("Toolkit was already started: " + ex.getMessage());
                }
            }
            shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle());
            SwingUtilities.invokeLater(() -> {
                Platform.runLater(() -> {
                    WebConsoleListener.setDefaultListener((webView, message, lineNumber, sourceId) -> {
                        Logger.getLogger(PelrabexLookAndFeel.class.getName()).log(Level.WARNING,
                                message + ", " + sourceId + " on line [" + lineNumber + "]");
                    });
                });
                // The splash closes before the repository manager opens, so the two are never
                // shown together.
                splash.hide();
                UsageMonitor.initializeMonitoring("https://lic.modeler.example/ussr/rest", "MT", Application.getVersionName());
                RepositoryManager.instance().open();
                shell.setShellFrame(RepositoryManager.instance());
                shell.setGrid(Grid.instance());
                shell.setMargin(Margin.instance());
            });
        });
    }

    /**
     * Get the product variant to start. A variant named in the preferred claims
     * (read from the property "se.pelrabex.prefer-claim") wins. Otherwise, if
     * the claims allow both Modeling Tool and Lite, the user is asked in a dialog;
     * if only Lite is allowed, Lite is used; in all other cases Modeling Tool.
     *
     * @param claims          the possible claims/editions
     * @param preferredClaims the preferred claims/editions
     * @return the preferred edition
     */
    private static FeaturesService.ProductVariant getPreferredProductVariant(Map<String, Object> claims,
                                                                             Set<String> preferredClaims) {
        Set<FeaturesService.ProductVariant> allowedVariants = FeaturesService.ProductVariant.getVariantsFromClaims(claims);
        boolean hasModelingToolClaim = allowedVariants.contains(FeaturesService.ProductVariant.MODELING_TOOL);
        boolean hasLiteClaim = allowedVariants.contains(FeaturesService.ProductVariant.LITE);
        // A preferred claim wins even when the ticket's claims do not allow that variant. Modeling
        // Tool is checked first, so naming both picks it.
        if (preferredClaims.contains(FeaturesService.ProductVariant.MODELING_TOOL.getClaimName())) {
            return FeaturesService.ProductVariant.MODELING_TOOL;
        }
        if (preferredClaims.contains(FeaturesService.ProductVariant.LITE.getClaimName())) {
            return FeaturesService.ProductVariant.LITE;
        }
        // The choice dialog is skipped when the system property se.pelrabex.commandline is "true",
        // and Modeling Tool is used instead. If neither claim is present, Modeling Tool is also
        // the result.
        if (hasLiteClaim && hasModelingToolClaim && !Boolean.getBoolean("se.pelrabex.commandline")) {
            FeaturesDialog featuresDialog = new FeaturesDialog();
            featuresDialog.showDialog();
            return featuresDialog.getSelectedProduct();
        } else if (hasLiteClaim && !hasModelingToolClaim) {
            return FeaturesService.ProductVariant.LITE;
        } else {
            return FeaturesService.ProductVariant.MODELING_TOOL;
        }
    }

    /**
     * Run the complete start up sequence. Starts the OSGi framework and run
     * 'cont' when completed
     * to continue.
     *
     * @param isGUI true if running in "normal" mode, false otherwise.
     * @param cont  the runnable that runs when the start sequence is completed.
     */
    public static void run(boolean isGUI, Runnable cont) {
        // Must come first, so the JavaFX cache directory is in place before anything can start the
        // toolkit.
        setupJavaFXDLLs();
        if (isGUI) {
            // Turns off ImageIO's disk cache, so image streams are buffered in memory.
            ImageIO.setUseCache(false);
            // In GUI mode the splash must exist before initExtensionFramework, whose progress
            // callbacks write to it. Outside GUI mode splash stays null and those callbacks skip
            // it.
            showSplashScreen();
            setupDockImage();
        }
        createApplicationProperties();
        setupSystemProperties(isGUI);
        setupURLStreamHandling();
        initBabel();
        logStartupInfo();
        if (isGUI) {
            initGUI();
        }
        initLocale();
        // Order matters from here on. The feature service needs the auth product ticket and may
        // show the edition dialog. The extension framework needs the feature service. Client mode,
        // the demo-license check and the repository configuration all read services or the store
        // that the framework provides. cont runs last, on the calling thread.
        FeaturesService featuresService = createFeatureService();
        initExtensionFramework(isGUI, featuresService);
        setClientModeProperty(featuresService);
        setupForDemoLicenses();
        initRepositoryConfiguration();
        startOSMonitoring();
        cont.run();
    }

    private static void showSplashScreen() {
        if (MAC_OS_X) {
            splash = new SplashScreen();
        } else {
            splash = new VideoSplashScreen();
        }
        splash.show();
    }

    private static void setupDockImage() {
        if (Taskbar.isTaskbarSupported()) {
            Taskbar taskbar = Taskbar.getTaskbar();
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                URL url = Application.class.getResource("/images/logo_5.png");
                Image image = Toolkit.getDefaultToolkit().getImage(url);
                taskbar.setIconImage(image);
            }
        }
    }

    private static void startOSMonitoring() {
        if (MAC_OS_X) {
            UsageMonitor.getMonitor().startMonitoring("os", "mac");
        } else if (LINUX) {
            UsageMonitor.getMonitor().startMonitoring("os", "linux");
        } else {
            // Every OS that is neither macOS nor Linux is reported as "win".
            UsageMonitor.getMonitor().startMonitoring("os", "win");
        }
    }

    private static void setupJavaFXDLLs() {
        // Without 2c8.appdata.local the problem is only logged; startup continues and JavaFX keeps
        // its own default cache directory.
        if (System.getProperty("2c8.appdata.local") != null) {
            Path openjfx = Paths.get(System.getProperty("2c8.appdata.local")).resolve("openjfx");
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Setting openjfx cache dir to {0}", openjfx);
            System.setProperty("javafx.cachedir", openjfx.toString());
        } else {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE,
                    "could not set openjfx dir, 2c8.appdata.local was null");
        }
    }

    private static void createApplicationProperties() {
        ApplicationProperties.createProperties();
    }

    private static void setupSystemProperties(boolean isGUI) {
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "java.home: {0}", System.getProperty("java.home"));
        System.setProperty("mt.icon.theme", ApplicationProperties.getProperty("iconTheme", "O_COLLECTION"));
        System.setProperty("mt.core.drawables",
                ApplicationProperties.getProperty("coreDrawables", "mt-core-drawables"));

        // set read timeout to 30 seconds
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
        // Records the mode as "true" or "false" for code that reads system properties.
        System.setProperty("2c8.gui", Boolean.toString(isGUI));
    }

    private static void setupURLStreamHandling() {
        // The JDK allows this factory to be set only once per JVM, and a second call throws an
        // Error, so run can complete only once per process.
        URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
    }

    private static void initBabel() {
        langBundle = Babel.getInstance().getLanguageBundle();
    }

    private static void logStartupInfo() {
        log("AppData:\n\t2c8.appdata.local={0}\n\t2c8.appdata.roaming={1}",
                System.getProperty("2c8.appdata.local"),
                System.getProperty("2c8.appdata.roaming"));
        log("Java information:\n\tvendor: {0}\n\tversion: {1}", System.getProperty("java.vendor"),
                System.getProperty("java.version"));
        log("Operating System information:\n\tname: {0}\n\tarchitecture: {1}\n\tversion: {2}",
                System.getProperty("os.name"),
                System.getProperty("os.arch"),
                System.getProperty("os.version"));
        RuntimeMXBean RuntimemxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = RuntimemxBean.getInputArguments();
        StringBuilder sb = new StringBuilder("JVM arguments:");
        for (String arg : arguments) {
            sb.append("\n\t").append(arg);
        }
        log(sb.toString());
        log("User home: {0}", System.getProperty("user.home"));
        log("User dir: {0}", System.getProperty("user.dir"));
        if (getBaseUrl().isPresent()) {
            log("Base URL: {0}", getBaseUrl().get());
            log("Base URL UUID: {0}", getBaseUrlUuid().get());
        }
    }

    /**
     * The runnable is only stored under "use.javafx" in UIManager; whoever runs it starts JavaFX
     * by creating a JFXPanel on the EDT.
     */
    private static void initGUI() {
        UIManager.put("use.javafx", new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> {
                    new JFXPanel();
                    if (UISwingUtils.WINDOWS) {
                        try {
                            Platform.runLater(() -> javafx.application.Application.setUserAgentStylesheet(
                                    getClass().getResource("/jfx-scroll-pane.css").toExternalForm()));
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        UISwingUtils.initLAF(ApplicationProfileDudemeister.instance().isInternationalFont());
    }

    private static void initLocale() {
        Babel.getInstance().setDefaultLocale();
    }

    private static FeaturesService createFeatureService() {
        // The claims are copied, so the feature service works on a separate map. The prefer-claim
        // property is split on commas without trimming: "a, b" yields "a" and " b", and the second
        // never matches a claim name.
        Map<String, Object> claims = new HashMap<>(MTAuth.getProductTicket().getClaims());
        Set<String> preferredClaims = new HashSet<>();
        Optional.ofNullable(System.getProperty("se.pelrabex.prefer-claim"))
                .ifPresent(preferredClaimsProperty -> preferredClaims.addAll(
                        Arrays.stream(preferredClaimsProperty.split(","))
                                .collect(Collectors.toSet())));
        return new FeaturesService(claims, getPreferredProductVariant(claims, preferredClaims), getVersionName());
    }

    private static void setClientModeProperty(FeaturesService featuresService) {
        System.setProperty("2c8.clientMode", featuresService.getClientModeForProductVariant());
    }

    private static void initExtensionFramework(boolean isGUI, FeaturesService featuresService) {
        boolean useMessenger = ApplicationProfileDudemeister.instance().isUseMessenger();
        // The progress callbacks update the splash only in GUI mode, where it is non-null.
        ExtensionFramework.start(getVersionName(), useMessenger, new ExtensionFramework.StartProgress() {
            @Override
            public void framework(int value, String message) {
                if (isGUI) {
                    splash.progress(value);
                }
                Logger.getLogger("SetupLogger").log(Level.FINEST, message);
            }

            @Override
            public void installing(int percent, String bundle) {
                if (isGUI) {
                    splash.progress(percent);
                }
            }

            @Override
            public void starting(int percent, String bundle) {
                if (isGUI) {
                    splash.progress(percent);
                    // Starting any bundle whose name contains "activation" waits on the calling
                    // thread until the HiDpi icon cache is initialized.
                    if (bundle.contains("activation")) {
                        HiDpiIcon.initializeCache().join();
                    }
                }
            }

            @Override
            public void waitingForExpectedService(String name) {
            }

            @Override
            public void expectedServiceStarted(int percent, String name) {
                if (isGUI) {
                    splash.progress(percent);
                }
            }

            @Override
            public void startupFullyCompleted() {
            }
        }, featuresService);
    }

    private static void setupForDemoLicenses() {
        if (ExtensionFramework.getService(Features.class).isDemoLicense()) {
            System.setProperty("2c8.demo-license", "true");
            ApplicationProfileDudemeister.useDemoProfile();
        }
    }

    private static void initRepositoryConfiguration() {
        RepositoryConfigurationDudemeister.init(ExtensionFramework.getStore());
    }

    /**
     * Startup sequence run when a user opens a workspace: sets up the main
     * frame, the status bar and the menu bar, and opens the start page and
     * the models from the previous session.
     *
     * @param switchWorkspace indicates if switching workspace. If true, the
     *                        workspace already started.
     * @param singleWorkspace indicates if we are running within one single
     *                        workspace only.
     *
     * @return The workspace started state.
     */
    public static CompletableFuture<Boolean> startupWorkspace(boolean switchWorkspace, boolean singleWorkspace) {
        // A fresh start replaces the repository manager window, while a switch keeps everything
        // already open.
        if (!switchWorkspace) {
            RepositoryManager.instance().close();
        }
        MTStore store = getStore();
        // The main frame, its close handler and the language listener are created once and reused
        // for every later workspace and switch.
        if (mainFrame == null) { // first time
            mainFrame = new MainFrame(shell.getShellActions());
            // Closing the window goes through tryToCloseWorkspace, which may refuse while actions
            // are running.
            mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            shell.initModeling(mainFrame);

            // create the object info manager
            Dimension treeDimension = new Dimension(150, 600);
            ObjectInfoManager.instance().init(treeDimension);

            mainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent aEvent) {
                    tryToCloseWorkspace();
                }
            });
            store.addLanguageListener(new MTLanguageListener() {
                @Override
                public void languageAdded(MTLanguage language) {
                }

                @Override
                public void languageEdited(MTLanguage language) {
                }

                @Override
                public void languageRemoved(MTLanguage language) {
                }

                @Override
                public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                    if (mainFrame != null) {
                        getMainFrame().repaint();
                    }
                }
            });
            mainFrame.initAppearance();
        }

        if (!switchWorkspace) {
            mainFrame.installPropertiesTab();
            mainFrame.initializeSidebars();
        }

        // Status bar
        if (!switchWorkspace) {

            // The icon is replaced rather than added, so repeated starts leave exactly one
            // language icon; the old one is disposed first.
            if (switchLanguageIcon != null) {
                getMainFrame().getStatusBar().removeIcon(switchLanguageIcon);
                switchLanguageIcon.dispose();
                switchLanguageIcon = null;
            }
            switchLanguageIcon = new SwitchLanguageIcon(store, shell);
            getMainFrame().getStatusBar().showIcon(switchLanguageIcon);
        }
        // Shown on every call, including workspace switches.
        getMainFrame().getStatusBar().showIcon(new StatusAvatarIcon());
        MTUser user = store.getCurrentUser();
        getMainFrame().getStatusBar().showText("current-user", user.getFullName());
        String repo = store.getCurrentRepository().getTitle();
        getMainFrame().getStatusBar().showText("current-repo", repo);
        String ws = store.getCurrentWorkspace().getTitle();
        // The workspace named "Default" is not shown in the status bar.
        if ("Default".equals(ws)) {
            getMainFrame().getStatusBar().removeText("current-workspace");
        } else {
            getMainFrame().getStatusBar().showText("current-workspace", ws);
        }
        // Both forms are cleared first, because the previous workspace may have shown either one.
        // More than one group gives a selector combo, a single non-default group gives plain text,
        // and only the default group shows nothing.
        getMainFrame().getStatusBar().removeText("current-group");
        getMainFrame().getStatusBar().removeComponent("current-group");
        if (store.getCurrentPermissionGroups().size() > 1) {
            getMainFrame().getStatusBar().showComponent("current-group", new StatusGroupCombo(store));
        } else if (store.getCurrentPermissionGroups().stream().anyMatch(g -> !g.isDefaultGroup())) {
            getMainFrame().getStatusBar().showText("current-group", store.getCurrentPermissionGroup().getTitle());
        }

        if (!switchWorkspace) {
            shell.setShellFrame(mainFrame);
        }
        shell.setupMenuBar(switchWorkspace, singleWorkspace);

        if (!switchWorkspace) {
            mainFrame.setTitle(ExtensionFramework.getService(Features.class).getProductTitle());

            // Centering is best effort; a failure is logged and the frame is still shown.
            try {
                UISwingUtils.centerOnScreen(mainFrame, UISwingUtils.getScreen(RepositoryManager.instance()));
            } catch (Exception e) {
                LOG.warning("Failed to center main frame on screen: " + e.getMessage());
            }
            mainFrame.setVisible(true);
            mIsTerminating = false;
        }
        checkPermissionGroups();
        // The result completes with true once the previous session's models have opened, or
        // completes exceptionally; it never completes with false.
        return openPages();
    }

    public static Optional<String> getBaseUrl() {
        return Optional.ofNullable(System.getProperty(Application.BASE_URL_PROPERTY, null));
    }

    public static Optional<String> getBaseUrlUuid() {
        // Name-based (MD5, version 3) UUID of the URL's bytes in the platform default charset, so
        // the same URL yields the same UUID on every run with that charset.
        return getBaseUrl().map(baseUrl -> UUID.nameUUIDFromBytes(baseUrl.getBytes()).toString());
    }

    public static boolean isCommandLineServer() {
        return commandLineServer;
    }

    public static boolean isTerminating() {
        return mIsTerminating;
    }

    public static void shutDownWithError() {
        // Auth shuts down first. The store connection, message service and framework are closed
        // only if the framework was started.
        try {
            MTAuth.shutdown();
            if (ExtensionFramework.isStarted()) {
                MTConnection conn = getStore().getConnection();
                if (conn != null) {
                    conn.getDataSource().close();
                }
                MessageService messageService = ExtensionFramework.getService(MessageService.class);
                if (messageService != null) {
                    messageService.dispose();
                }
                ExtensionFramework.close();
            }
        } finally {
            // Placed in finally so the process exits with status 1 even if cleanup throws.
            System.exit(1); // Calls all shutdown hooks
        }
    }

    /**
     * Close the workspace and return to the repository manager.
     * First checks whether the status bar has running actions,
     * and shows a message to the user instead if that is the case.
     *
     */
    public static void tryToCloseWorkspace() {
        if (getMainFrame() != null && getMainFrame().getStatusBar().isRunningActions()) {
            // The whole list is wrapped in one pair of quotes: actions A and B give "A, B" in
            // quotes, not each name quoted separately.
            String listOfRuningActions = getMainFrame().getStatusBar()
                    .getRunningActionDescriptions()
                    .stream().collect(Collectors.joining(", ", "\"", "\""));
            String msg = String.format(langBundle.getString("Application.canNotCloseMessage"),
                    listOfRuningActions);
            JOptionPane.showMessageDialog(
                    getMainFrame(),
                    msg,
                    langBundle.getString("Application.canNotCloseTitle"),
                    JOptionPane.ERROR_MESSAGE
            );
        } else {
            closeWorkspace(true, false);
        }
    }

    /**
     * Close the workspace and return to the repository manager
     */
    public synchronized static void closeWorkspace(boolean saveChanges, boolean exitApplication) {
        closeWorkspace(saveChanges, exitApplication, null);
    }

    /**
     * Only one close runs at a time, because the method holds the class lock. If status-bar
     * actions are running, it only logs and returns, without closing and without telling the user;
     * tryToCloseWorkspace is the path that shows a dialog. When the main frame is hidden, only
     * exitApplication matters and newWorkspace is ignored.
     */
    public synchronized static void closeWorkspace(boolean saveChanges, boolean exitApplication, MTWorkspace newWorkspace) {
        if (getMainFrame() != null && getMainFrame().getStatusBar().isRunningActions()) {
            LOG.log(Level.SEVERE, "Could not close workspace because the status bar has running actions: {0}",
                    getMainFrame().getStatusBar().getRunningActionDescriptions());
            return;
        }
        if (getMainFrame() != null && getMainFrame().isVisible()) {
            // Created here but started only by closeAllPages once the pages have closed. Switching
            // or returning therefore runs on its own thread after the editors are gone, and any
            // failure, including the IllegalStateException from switchWorkspace, goes to
            // ExceptionHandler.
            Thread exitThread = new Thread(() -> {
                try {
                    if (newWorkspace != null) {
                        switchWorkspace(newWorkspace);
                    } else {
                        returnToRepositoryManager(exitApplication);
                    }
                } catch (Throwable throwable) {
                    ExceptionHandler.handleThrowable(throwable);
                }
            });
            // Must run before closeAllPages, because it reads the pages that are still open. The
            // property is written even when session saving is off; it is then an empty string,
            // which clears the previous session's list. Example: two open models give
            // "uuidA;uuidB;" with a trailing separator.
            Runnable swingRunner = () -> {
                StringBuilder builder = new StringBuilder();
                // remember the open models for the next session
                if (ApplicationProfileDudemeister.instance().isSaveSession()) {
                    for (Page<?> p : mainFrame.getBinder().findAllPages()) {
                        Object content = p.getContent();
                        if (content instanceof MTModelHeader) {
                            String uuid = ((MTModelHeader) content).getUUID();
                            builder.append(uuid);
                            builder.append(";");
                        }
                    }
                }
                Optional.ofNullable(getStore().getRepositoryConnection())
                        .ifPresent(conn -> conn.setStringProperty("openedModelsUUID", builder.toString()));
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(swingRunner);
                } catch (InterruptedException | InvocationTargetException ex) {
                    Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            ((BinderImpl) getMainFrame().getBinder()).closeAllPages(saveChanges, exitThread::start, true, true);
        } else {
            if (exitApplication) {
                RepositoryManager.instance().exit();
            }
        }
    }

    private static void log(String msg, Object... params) {
        Logger.getLogger(Application.class.getName()).log(Level.INFO, msg, params);
    }

    /**
     * Return to repository manager and close connections. The repository
     * manager is shown when the wait cursor timer fires.
     */
    private static void returnToRepositoryManager(boolean exit) {
        // Blocks until the EDT has counted this wait cursor, so the hideWaitCursor in the finally
        // block always has a matching increment.
        displayWaitCursor(true);
        try {
            getStore().getConnection().close();
            SwingUtilities.invokeAndWait(() -> {
                mainFrame.storeWindowSize();
                mainFrame.clearNavigationBar();
            });
        } catch (Exception ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // One-shot listener. It is added to the wait-cursor timer before hideWaitCursor starts
            // that timer, runs on the first tick after the wait count reaches zero (about 800 ms),
            // and then removes itself. If other wait cursors are still counted, the repository
            // manager appears only once all of them are released.
            ActionListener showRepository = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    mainFrame.setVisible(false);
                    if (exit) {
                        RepositoryManager.instance().exit();
                    } else {
                        RepositoryManager.instance().open(mainFrame);
                    }
                    shell.getShellActions().dispose();
                    shell.setShellFrame(RepositoryManager.instance());
                    hideWaitCursorTimer.removeActionListener(this);
                }
            };
            hideWaitCursorTimer.addActionListener(showRepository);
            hideWaitCursor();
        }
        // Runs on this thread as soon as the timer callback is registered, not after the
        // repository manager is shown.
        ApplicationProperties.storeProperties();
    }

    /**
     * Switch to another workspace in the current repository and start it.
     * Runs on a non - AWT thread.
     */
    private static void switchWorkspace(MTWorkspace workspace) {
        // Switching to the current workspace returns before the wait cursor is touched.
        if (workspace.equals(getStore().getCurrentWorkspace())) {
            return; // no change
        }

        // Thrown on the exit thread, where closeWorkspace passes it to ExceptionHandler.
        if (workspace.getRepositoryID() != getStore().getCurrentRepository().getID()) {
            throw new IllegalStateException("Cannot switch to a workspace in another repository.");
        }

        displayWaitCursor(true);
        try {
            getStore().getRepositoryConnection().setWorkspaceID(workspace.getID());
            getStore().getRepositoryConnection().updateWorkspace();
            // Only queued here. The finally below releases the wait cursor before the new
            // workspace has started, even if the workspace update throws, and the future returned
            // by startupWorkspace is not used.
            SwingUtilities.invokeLater(() -> startupWorkspace(true, false));
        } finally {
            Application.hideWaitCursor();
        }
    }

    /**
     * Check if the authenticated user has more than one permission group.
     * If he/she does, show a message telling him to select a group.
     */
    private static void checkPermissionGroups() {
        // The hint appears only with more than one group, and only when the current group differs
        // from the one stored for this repository under "<repoUUID>.preferredGroup".
        if (getStore().getCurrentPermissionGroups().size() > 1) {
            String repoUUID = getStore().getCurrentRepository().getUUID();
            String key = repoUUID + ".preferredGroup";
            String preferredGroup = getStore().getCurrentUser().getSetting(key);
            MTPermissionGroup currentGroup = getStore().getCurrentPermissionGroup();
            if (!currentGroup.getUUID().equals(preferredGroup)) {
                getShell().ifPresent(shell -> {
                    JComponent groupCombo = getMainFrame().getStatusBar().getComponent("current-group");
                    shell.highlightComponent(
                            groupCombo,
                            langBundle.getString("Application.selectGroupMessage"), 350);
                    // The current group is then stored as preferred, off the EDT, so the hint is
                    // not repeated until the group differs again.
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            getStore().getCurrentUser().setSetting(key, currentGroup.getUUID());
                            getStore().getCurrentUser().save();
                            return null;
                        }

                        @Override
                        protected void done() {
                            // get() rethrows any failure from doInBackground, so it is logged
                            // rather than lost.
                            try {
                                get();
                            } catch (ExecutionException | InterruptedException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            }
                        }
                    }.execute();
                });
            }
        }
    }

    private static CompletableFuture<Boolean> openPages() {
        CompletableFuture<Boolean> pagesOpened = new CompletableFuture<>();
        Binder binder = ExtensionFramework.getService(Binder.class);
        // A missing Binder service fails synchronously instead of through the returned future.
        if (binder == null) {
            throw new IllegalStateException("Binder is null");
        } else {
            // Open workspace start page, and the search page beside it.
            WorkspaceStartPage startPage = new WorkspaceStartPage(shell.getShellActions(), binder);
            binder.openAttachedPage(startPage, 0);
            if (ExtensionFramework.getService(Features.class).isBrowserEnabled()) {
                binder.openAttachedPage(new SearchPage(shell), 0);
                binder.openPage(startPage);
            }

            WorkChain.start()
                    .make(() -> {
                        String openedModelsProperty = getStore().getRepositoryConnection().getStringProperty("openedModelsUUID");
                        List<String> openedModels = parseOpenedModelsProperty(openedModelsProperty);

                        MTIterator<MTModelHeader> it = ExtensionFramework.getStore().getCurrentWorkspace().findModelHeadersByUUID(openedModels);
                        List<MTModelHeader> toOpen = new ArrayList<>();
                        while (it.hasNext()) {
                            MTModelHeader model = it.next();
                            toOpen.add(model);
                        }
                        return toOpen;
                    })
                    .send((models, err) -> {
                        // Any failure, whether while loading the headers or while opening the
                        // models, completes the future exceptionally.
                        if (err.isPresent()) {
                            pagesOpened.completeExceptionally(err.get());
                        } else {
                            shell.openModels(models).whenComplete((nil, ex) -> {
                                if (ex != null) {
                                    pagesOpened.completeExceptionally(ex);
                                } else {
                                    pagesOpened.complete(true);
                                }
                            });
                        }
                    })
                    .done();
        }
        return pagesOpened;
    }

    /**
     * Null gives an empty list. Entries that do not parse as UUIDs are dropped, and split drops
     * the trailing empty entry, so a valid UUID followed by ";junk;" leaves just that UUID.
     */
    private static List<String> parseOpenedModelsProperty(String property) {
        List<String> uuidStrings = Collections.synchronizedList(new ArrayList<>());
        if (property != null) {
            // filter off malformed uuids:
            for (String s : property.split(";")) {
                try {
                    UUID.fromString(s);
                    uuidStrings.add(s);
                } catch (IllegalArgumentException e) {
                    // Do nothing
                }
            }
        }
        return uuidStrings;
    }
}
