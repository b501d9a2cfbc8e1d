/*
 * Tests startup in two ways. In process, TestProgram.start brings up the extension framework under
 * a temporary home, and the test checks which services it registered. Out of process, cli runs the
 * main class with -cli in a fresh JVM, and the tests check its exit code and printed text. After
 * each test the framework is stopped and the system properties start changed are put back.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.language.Babel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.store.LocalConnectionFactory;
import se.pelrabex.store.StoreImpl;

/**
 * The start: the extension framework started the way Application starts it, with the store's services and
 * the Shell; and the command line, which ends by exiting, in a process of its own.
 */
class StartTest {

    @TempDir
    Path home;

    @AfterEach
    void restore() {
        // Runs after each test, including those that only run the command line.
        TestProgram.stop();
    }

    @Test
    void theFrameworkStartRegistersTheStoreServicesAndTheShell() throws Exception {
        TestProgram.start(home);

        assertTrue(ExtensionFramework.isStarted());
        assertNotNull(ExtensionFramework.getService(MTStore.class));
        assertNotNull(ExtensionFramework.getService(MTConnectionFactory.class));
        assertNotNull(ExtensionFramework.getService(MTImportService.class));
        // The shell is built on the event thread and passed out through the AtomicReference, so
        // the test thread can compare it afterwards.
        AtomicReference<ShellImpl> shell = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> shell.set(new ShellImpl(false, Babel.getInstance().getLanguageBundle())));
        // Constructing ShellImpl registers it: the framework's Shell service must be that very
        // object.
        assertSame(shell.get(), ExtensionFramework.getService(Shell.class));
    }

    /** Runs galvovan.Main -cli with the arguments in the folder, without a display; returns the exit code. */
    private int cli(Path folder, StringBuilder output, String... args) throws IOException, InterruptedException {
        // Uses the same java executable and class path as this JVM. -Duser.home makes the child
        // look for its data under the temporary home.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "galvovan.Main", "-cli"));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read collect everything the child prints.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true);
        // Without DISPLAY the child cannot reach a display, even on a machine that has one.
        builder.environment().remove("DISPLAY");
        Process process = builder.start();
        // Reads until the child closes its output; waitFor is only asked after that.
        output.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The wait is bounded at 120 seconds. A timeout fails the test before exitValue, which
        // throws while the process is still running.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @ParameterizedTest
    @CsvSource({
        "'', Local or remote repository not specified",
        "-l -n repo, No action specified",
        "--prefer-claim=LITE -l -n repo, No action specified",
        "-l -x, Failed to parse command line"})
    void aUsageErrorPrintsTheHelpAndExits255(String args, String message) throws Exception {
        StringBuilder output = new StringBuilder();
        // An empty CSV value means no arguments, since splitting "" would pass one empty argument.
        int exit = cli(home, output, args.isEmpty() ? new String[0] : args.split(" "));
        // Each usage error, from a missing repository to an unparsable option, must exit with 255
        // and print the help.
        assertEquals(255, exit, output::toString);
        assertTrue(output.indexOf(message) >= 0, output::toString);
        assertTrue(output.indexOf("usage: ModelingToolCli.exe") >= 0, output::toString);
    }

    @Test
    void theCommandLineConnectsToALocalRepositoryNamedInTheRepositoriesFolder() throws Exception {
        // The child's user.home is home, so the repository is made in the repositories folder the
        // command line searches.
        Path repositories = home.resolve(".2conciliate").resolve("repositories");
        MTRepositoryConnection created = new LocalConnectionFactory(new StoreImpl(), new DerbyDataSourceFactory())
                .connectToLocalRepository("tester", repositories.resolve("cli").toFile());
        // Opened and closed once, so the repository exists on disk and is not held open when the
        // child connects.
        created.open();
        created.close();

        StringBuilder output = new StringBuilder();
        // Run in the test JVM's working folder rather than home, so finding the repository by name
        // cannot rely on the current folder.
        int exit = cli(Path.of(System.getProperty("user.dir")), output,
                "-l", "-n", "cli", "-ex", "export-all", "-o", home.resolve("out").toString());

        assertEquals(0, exit, output::toString);
        // The repository is empty, so the export reports zero of zero models and still exits with
        // 0.
        assertTrue(output.indexOf("Exported 0 of 0 models") >= 0, output::toString);
    }
}
