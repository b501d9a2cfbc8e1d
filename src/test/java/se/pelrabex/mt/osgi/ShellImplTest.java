/*
 * Tests ShellImpl inside a real OSGi framework that is started fresh for each test. Setup finds
 * the framework through ServiceLoader, builds the shell on the event thread with an idle proxy
 * store and the framework's bundle context, and asserts that the registry then holds this shell as
 * the Shell service and also holds a Binder. A test opens an EditedPage through the binder and
 * starts a close or a task with invokeLater, so the question can wait on the event thread while
 * the test thread answers it through answer(). Results cross threads through latches and atomic
 * references. The busy and notification tests give the shell a plain JFrame instead.
 */
package se.pelrabex.mt.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

/**
 * The shell with its binder, as registered services: the question about
 * unsaved changes when pages close and before a task that needs saved pages,
 * the busy state and notifications.
 */
class ShellImplTest {

    /**
     * Started in startShell and stopped in stopFramework; stays null when the headless assumption
     * aborts setup, which stopFramework checks.
     */
    private Framework framework;
    /**
     * Assigned inside invokeAndWait, so it is set before the registry assertions read it.
     */
    private ShellImpl shell;
    private Binder binder;

    /** A page whose saving is counted. */
    private static class EditedPage implements Page<String> {
        private final JPanel component = new JPanel();
        /**
         * Starts false, so isSaved reports unsaved changes until the save callable has run once.
         */
        private boolean saved;
        /**
         * Counts calls of the save callable; the tests expect 1 after Save or Yes and 0 after
         * Don't save, No or Cancel.
         */
        private int saves;

        @Override
        public String getContent() {
            return "edited";
        }

        @Override
        public JComponent getComponent() {
            return component;
        }

        @Override
        public String getTitle() {
            return "Edited";
        }

        @Override
        public Icon getIcon(int dimension) {
            return null;
        }

        /**
         * Always true, so only the unsaved-changes question decides whether closing goes ahead.
         */
        @Override
        public boolean canClose() {
            return true;
        }

        @Override
        public boolean isSaved() {
            return saved;
        }

        @Override
        public Callable<Boolean> getSaveCallable() {
            // Each call of the callable bumps saves, marks the page saved and returns true.
            return () -> {
                saves++;
                saved = true;
                return true;
            };
        }

        @Override
        public void dispose() {
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
        }

        @Override
        public void setLanguage(MTLanguage language) {
        }
    }

    @BeforeEach
    void startShell() throws Exception {
        // On a headless JVM the test is skipped rather than failed, because answer() can only
        // click a button in a dialog that is really showing.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the question is a dialog");
        try {
            // setURLStreamHandlerFactory throws an Error once a factory is set, so the catch lets
            // every test after the first in the same JVM go on.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory()); // serves the "icon:" URLs
        } catch (Error alreadySet) {
            // the factory is set once per JVM
        }
        // Each test gets its own storage directory, and the clean-on-first-init setting empties it
        // when the framework first initialises.
        Path storage = Files.createTempDirectory("felix-test");
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Turns off the framework's URL handlers service, so the framework does not try to install
        // a JVM-wide stream handler factory of its own beside the one set above.
        config.put("felix.service.urlhandlers", "false");
        // Uses the first FrameworkFactory on the class path; next() throws NoSuchElementException
        // if there is none.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // Every method of this store answers with a default value, so the shell can be built
        // without a repository.
        MTStore store = idle(MTStore.class);
        SwingUtilities.invokeAndWait(() -> shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle(),
                store, context));
        // assertSame proves the registered Shell service is this very instance, not another shell
        // or a wrapper.
        assertSame(shell, context.getService(context.getServiceReference(Shell.class)));
        binder = context.getService(context.getServiceReference(Binder.class));
        assertNotNull(binder);
    }

    /** A store (or part of one) that holds nothing and accepts listeners. */
    private static <T> T idle(Class<T> type) {
        // Object methods pass through the same handler: hashCode gives 0, equals gives false and
        // toString gives null.
        return type.cast(Proxy.newProxyInstance(ShellImplTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) {
                        return false;
                    } else if (r == int.class || r == long.class) {
                        // The zero has to match the declared type, because the proxy unboxes the
                        // result: 0 for int, 0L for long.
                        return r == int.class ? (Object) 0 : (Object) 0L;
                    } else if (r.isInterface() && r.getName().startsWith("se.pelrabex")) {
                        return idle(r);
                    }
                    return null;
                }));
    }

    @AfterEach
    void stopFramework() throws Exception {
        if (framework != null) {
            framework.stop();
            // Waits up to 10 seconds for the framework to stop, so it is down before the next test
            // starts another one.
            framework.waitForStop(10000);
        }
    }

    private EditedPage openEditedPage() throws Exception {
        EditedPage page = new EditedPage();
        // invokeAndWait makes sure the page is open before the test starts closing it.
        SwingUtilities.invokeAndWait(() -> binder.openPage(page));
        return page;
    }

    /** Waits for the question and presses the button with the text. */
    private static void answer(String buttonText) throws Exception {
        // Polls for up to 10 seconds, scanning the windows on the event thread and sleeping 50 ms
        // between scans.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AtomicReference<JButton> found = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // Only showing JDialogs are searched, so hidden or disposed dialogs left over
                    // from earlier tests are ignored.
                    if (w instanceof JDialog && w.isShowing()) {
                        found.set(findButton(w, buttonText));
                    }
                }
            });
            if (found.get() != null) {
                // invokeLater returns at once, so the test thread does not wait for whatever the
                // click sets off on the event thread.
                SwingUtilities.invokeLater(found.get()::doClick);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No question with the button " + buttonText);
    }

    /**
     * Depth-first search through nested containers that returns the first JButton whose text is an
     * exact match, or null when none matches.
     */
    private static JButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton b && text.equals(b.getText())) {
                return b;
            }
            if (child instanceof Container inner) {
                JButton b = findButton(inner, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private List<Page<?>> openPages() throws Exception {
        AtomicReference<List<Page<?>>> pages = new AtomicReference<>();
        // The binder is read on the event thread, like every other binder call in these tests.
        SwingUtilities.invokeAndWait(() -> pages.set(binder.findAllPages()));
        return pages.get();
    }

    @Test
    void closingAnUnsavedPageAndChoosingSaveSavesAndCloses() throws Exception {
        EditedPage page = openEditedPage();
        CountDownLatch closed = new CountDownLatch(1);
        // invokeLater rather than invokeAndWait, because the question keeps this call from
        // returning and the test thread has to stay free to answer it.
        SwingUtilities.invokeLater(() -> binder.closeAllPages(true, closed::countDown));
        // The button text comes from the language bundle, so it matches whatever the shell shows
        // in the current locale.
        answer(Babel.getInstance().getLanguageBundle().getString("Save"));
        // The callback counts the latch down once closing is done; the await fails after 10
        // seconds.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertEquals(1, page.saves);
        assertTrue(openPages().isEmpty());
    }

    @Test
    void choosingDontSaveClosesWithoutSaving() throws Exception {
        EditedPage page = openEditedPage();
        CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> binder.closeAllPages(true, closed::countDown));
        answer(Babel.getInstance().getLanguageBundle().getString("CloseWindowDialog.dontSave"));
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertEquals(0, page.saves);
        assertTrue(openPages().isEmpty());
    }

    @Test
    void choosingCancelKeepsThePageOpen() throws Exception {
        EditedPage page = openEditedPage();
        AtomicBoolean callback = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> binder.closeAllPages(true, () -> callback.set(true)));
        answer(Babel.getInstance().getLanguageBundle().getString("Cancel"));
        // There is nothing to await when the callback must never run, so the 300 ms sleep gives
        // the event thread time to run it if it were going to.
        Thread.sleep(300);
        assertFalse(callback.get());
        assertEquals(0, page.saves);
        // The same page is still the only open page.
        assertEquals(List.of(page), openPages());
    }

    @Test
    void aTaskAfterTheQuestionRunsOnceThePagesAreSaved() throws Exception {
        EditedPage page = openEditedPage();
        CountDownLatch ran = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> shell.runWithCheckForUnsavedChanges("Publish", ran::countDown));
        // Here the button is looked up by the look-and-feel's option-pane Yes text, not by a
        // bundle string.
        answer(UIManager.getString("OptionPane.yesButtonText"));
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals(1, page.saves);
    }

    @Test
    void aTaskRunsWithoutSavingWhenTheUserSaysNo() throws Exception {
        EditedPage page = openEditedPage();
        CountDownLatch ran = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> shell.runWithCheckForUnsavedChanges("Publish", ran::countDown));
        answer(UIManager.getString("OptionPane.noButtonText"));
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals(0, page.saves);
    }

    @Test
    void aTaskRunsAtOnceWhenEverythingIsSaved() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // No page is open, so the test expects the task to have run by the time invokeAndWait
        // returns, with no question shown.
        SwingUtilities.invokeAndWait(() -> shell.runWithCheckForUnsavedChanges("Publish", () -> ran.set(true)));
        assertTrue(ran.get());
    }

    @Test
    void busyShowsTheGlassPaneAndTellsTheModelWindows() throws Exception {
        List<Object> suspend = new java.util.ArrayList<>();
        javax.swing.JFrame frame = new javax.swing.JFrame();
        shell.setShellFrame(frame);
        // Records the new value of each "suspend" property change, so the order can be checked
        // against the two setBusy calls.
        shell.addPropertyChangeListener(evt -> {
            if ("suspend".equals(evt.getPropertyName())) {
                suspend.add(evt.getNewValue());
            }
        });
        SwingUtilities.invokeAndWait(() -> shell.setBusy(true));
        assertTrue(frame.getGlassPane().isVisible());
        SwingUtilities.invokeAndWait(() -> shell.setBusy(false));
        assertFalse(frame.getGlassPane().isVisible());
        // One event for each change, true and then false.
        assertEquals(List.of(true, false), suspend);
        frame.dispose();
    }

    @Test
    void aNotificationWithATimeoutHidesAndOneWithTheSameIdReplacesIt() throws Exception {
        javax.swing.JFrame frame = new javax.swing.JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setSize(600, 400);
            frame.setVisible(true);
            shell.setShellFrame(frame);
            // Two notifications share the id "n"; the second, given the same id, replaces the
            // first.
            shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                    "Kept", "until closed").withId("n"));
            shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                    "Replacing", "the first").withId("n"));
            // The only notification with a timeout, 200.
            shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                    "Brief", "goes away", false, 200));
        });
        AtomicReference<Integer> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> shown.set(frame.getLayeredPane()
                .getComponentsInLayer(javax.swing.JLayeredPane.POPUP_LAYER).length));
        // Two popups show: the replacing notification and the brief one.
        assertEquals(2, shown.get());
        // Waiting 600, three times the timeout of 200, lets the brief notification go away.
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(() -> shown.set(frame.getLayeredPane()
                .getComponentsInLayer(javax.swing.JLayeredPane.POPUP_LAYER).length));
        // Only the replacing notification is left.
        assertEquals(1, shown.get());
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
