package galvovan;

import galvovan.url.CustomURLStreamHandlerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.mt.auth.MTAuth;

/**
 * Starts the extension framework as the program does, with the user's data and local repositories in a
 * test's folder, and the licence from the signed-in user's ticket through the program's own path; and stops it.
 */
public final class TestProgram {

    private static final Map<String, String> previous = new HashMap<>();

    private TestProgram() {
    }

    private static void setProperty(String key, String value) {
        previous.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** Starts the framework with its data under home; local repositories are in home/repositories. */
    public static MTStore start(Path home) throws Exception {
        // A framework closed by an earlier test stops in the background; let it finish first
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("FelixShutdown")) {
                t.join(30000);
            }
        }
        try {
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory()); // serves the "icon:" URLs
        } catch (Error alreadySet) {
            // the factory is set once per JVM
        }
        setProperty("user.home", home.toString());
        for (String folder : List.of("local", "roaming", "settings")) {
            setProperty("2c8.appdata." + folder, home.resolve(folder).toString());
        }
        new AppData(Application.getVersion());
        ApplicationProperties.createProperties();
        ApplicationProperties.setProperty("repositoriesPath", home.resolve("repositories").toString());
        ApplicationProfileDudemeister.initProfile();
        MTAuth.startCommandline(null, null);
        Method createFeatureService = Application.class.getDeclaredMethod("createFeatureService");
        createFeatureService.setAccessible(true);
        ExtensionFramework.start(Application.getVersionName(), false, nothing(ExtensionFramework.StartProgress.class),
                (FeaturesService) createFeatureService.invoke(null));
        return ExtensionFramework.getStore();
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
        previous.clear();
    }

    /** An implementation of the interface whose methods do nothing and return null. */
    public static <T> T nothing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(TestProgram.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> null));
    }
}
