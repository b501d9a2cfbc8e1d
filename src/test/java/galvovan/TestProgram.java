package galvovan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.models.CoreModelsActivator;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * Starts the extension framework as the program does, with the user's data and local repositories in a
 * test's folder, and the licence from the signed-in user's ticket through the program's own path; and stops it.
 * Finds, waits for and presses, on the event thread, what the program's windows show.
 */
public final class TestProgram {

    private static final Map<String, String> previous = new HashMap<>();
    private static Path home;

    private TestProgram() {
    }

    private static void setProperty(String key, String value) {
        // Records the value before the change, or null when the property was unset, for stop to
        // restore.
        previous.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** Starts the framework with its data under home; local repositories are in home/repositories. */
    public static MTStore start(Path home) throws Exception {
        TestProgram.home = home;
        try {
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory()); // serves the "icon:" URLs
        } catch (Error alreadySet) {
            // the factory is set once per JVM
        }
        // user.home and the three appdata folders all go under home before anything reads them.
        setProperty("user.home", home.toString());
        for (String folder : List.of("local", "roaming", "settings")) {
            setProperty("2c8.appdata." + folder, home.resolve(folder).toString());
        }
        new AppData(Application.getVersion());
        ApplicationProperties.createProperties();
        // Set before the profile and the framework start, so both see the test's repositories
        // folder.
        ApplicationProperties.setProperty("repositoriesPath", home.resolve("repositories").toString());
        ApplicationProfileDudemeister.initProfile();
        MTAuth.startCommandline(null, null);
        // createFeatureService is not accessible from here; reflection lets the test use the
        // program's own features service.
        Method createFeatureService = Application.class.getDeclaredMethod("createFeatureService");
        createFeatureService.setAccessible(true);
        ExtensionFramework.start(Application.getVersionName(), false, nothing(ExtensionFramework.StartProgress.class),
                (FeaturesService) createFeatureService.invoke(null));
        return ExtensionFramework.getStore();
    }

    /** Opens the local repository of that name in the repositories folder, made when new, as the current one. */
    public static MTRepositoryConnection open(String name) throws Exception {
        MTRepositoryConnection connection = ExtensionFramework.getService(MTConnectionFactory.class)
                .connectToLocalRepository(null, Files.createDirectories(home.resolve("repositories").resolve(name)).toFile());
        connection.open();
        return connection;
    }

    /** Starts a bare OSGi framework with only the core model types' module, for tests of the types alone. */
    public static Framework startCoreModels() throws Exception {
        Map<String, Object> props = new HashMap<>();
        // A new temporary storage folder per call, cleaned on first init, so no bundles are left
        // from an earlier run.
        props.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("core-models").toString());
        props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Felix runs this activator inside the system bundle, so the core model types need no
        // bundle file.
        props.put("felix.systembundle.activators", List.of(new CoreModelsActivator()));
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<String, String> frameworkProps = (Map) props;
        // The first FrameworkFactory found on the class path; throws when there is none.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow()
                .newFramework(frameworkProps);
        framework.start();
        return framework;
    }

    /** Stops the framework and gives back the system properties that start set. */
    public static void stop() {
        ExtensionFramework.close();
        previous.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
        // Emptied so the next start records the values it finds then.
        previous.clear();
    }

    /** An implementation of the interface whose methods do nothing and return null. */
    public static <T> T nothing(Class<T> type) {
        // Every method returns null, so calling one with a primitive return type throws a
        // NullPointerException.
        return type.cast(Proxy.newProxyInstance(TestProgram.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> null));
    }

    /** The first component of the type inside the container, depth first, or null. */
    public static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            // Depth first: a child's own components are searched before its later siblings.
            T inner = child instanceof Container c ? find(c, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Waits up to ten seconds until the condition, checked on the event thread, is met. */
    public static void await(BooleanSupplier condition) throws Exception {
        // A ten second deadline, checked every 50 ms, so about 200 checks at most.
        long end = System.currentTimeMillis() + 10000;
        AtomicBoolean met = new AtomicBoolean();
        while (!met.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // The condition runs on the event thread, since it reads Swing components.
            SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
        }
        // Fails when the deadline passes before the condition is met.
        assertTrue(met.get());
    }

    /** The dialog whose title is the language bundle's text of the key, once it shows. */
    public static JDialog dialog(String titleKey) throws Exception {
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                // When several showing dialogs match, the last one in Window.getWindows order is
                // returned.
                if (w.isShowing() && w instanceof JDialog d
                        && Babel.getInstance().getLanguageBundle().getString(titleKey).equals(d.getTitle())) {
                    dialog.set(d);
                }
            }
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /** Clicks, later on the event thread, the window's tool bar button of the action named by the key's text. */
    public static void press(Container window, String actionKey) {
        // invokeLater rather than invokeAndWait: a modal dialog opened by the click would
        // otherwise keep the test thread waiting until it closes. Callers wait with dialog or
        // await.
        SwingUtilities.invokeLater(() -> {
            // The window must hold a UIToolBar; otherwise find gives null and this throws on the
            // event thread.
            for (Component c : find(window, UIToolBar.class).getComponents()) {
                // Buttons without an action are skipped, and every matching button is clicked.
                if (c instanceof AbstractButton b && b.getAction() != null && Babel.getInstance().getLanguageBundle()
                        .getString(actionKey).equals(b.getAction().getValue(Action.NAME))) {
                    b.doClick();
                }
            }
        });
    }
}
