/*
 * Builds a local repository named Sales once for the class, under a static temporary home. It
 * holds one process model titled Order handling with one activity, plus one stored web publish
 * profile. Each test then runs the command line against it in a child JVM with -l -n Sales. The
 * tests check the exit code together with the printed text or written files: 0 for success and for
 * an unknown task, 255 for a usage error, and 1 for an unknown profile.
 */
package galvovan.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.store.LocalConnectionFactory;
import se.pelrabex.store.StoreImpl;

/**
 * The command line's export jobs on a local repository holding one model, run as the README says, each in a
 * process of its own: the "export-all" task (-ex), the custom export (-e) and a script (-s), with their exit codes.
 */
class CommandLineExportTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void createRepository() throws Exception {
        StoreImpl store = new StoreImpl();
        // Made in the folder where each child looks, since its user.home is set to this home.
        MTRepositoryConnection connection = new LocalConnectionFactory(store, new DerbyDataSourceFactory())
                .connectToLocalRepository("tester", home.resolve(".2conciliate/repositories/Sales").toFile());
        connection.open();
        // The model and symbol types are built from bare type IDs, since no extension framework is
        // started in this JVM.
        MTCompleteModel model = store.getCurrentWorkspace().createModel(new UnknownModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        model.setTitle(store.getCurrentLanguage(), "Order handling");
        model.save();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                new UnknownSymbolType("ACTIVITY").getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), "Receive order");
        symbol.save();
        // Placed at 20,20; the model is saved again so it keeps the placement.
        model.addSymbol(symbol, new Point(20, 20));
        model.save();
        // A web pages profile, as the publish wizard stores it in the repository
        connection.setStringProperty("publishProfiles", "web");
        // Fields are keyed publishProfile.<id>.<field>, with the id web listed under
        // publishProfiles. -pp later picks the profile by its title, Intranet pages.
        connection.setStringProperty("publishProfile.web.type", "2conciliate_pages_profile");
        connection.setStringProperty("publishProfile.web.title", "Intranet pages");
        // Closed so the child processes can open the repository.
        connection.close();
    }

    /** Runs galvovan.Main -cli with the arguments, without a display; returns the exit code. */
    private static int cli(StringBuilder output, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "galvovan.Main", "-cli"));
        command.addAll(List.of(args));
        // No working folder is set, so each child runs where the test JVM runs, and stderr is
        // joined to stdout.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("DISPLAY");
        Process process = builder.start();
        output.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    void exportAllWritesEachModelAsAPngAndExits0() throws Exception {
        Path out = home.resolve("all");
        StringBuilder output = new StringBuilder();

        // -ex names a task; export-all writes one image per model into the -o folder.
        assertEquals(0, cli(output, "-l", "-n", "Sales", "-ex", "export-all", "-o", out.toString()), output::toString);

        assertTrue(output.indexOf("Exported 1 of 1 models") >= 0, output::toString);
        // The file is named after the model's title.
        byte[] png = Files.readAllBytes(out.resolve("Order handling.png"));
        // Only the four-byte PNG signature is checked: 0x89 followed by the letters PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    void anUnknownTaskIsLoggedAndExits0() throws Exception {
        StringBuilder output = new StringBuilder();

        // An unknown task is logged, yet the exit code is 0, unlike the usage errors, which give
        // 255.
        assertEquals(0, cli(output, "-l", "-n", "Sales", "-ex", "no-such-task"), output::toString);
        assertTrue(output.indexOf("Could not find task with id: no-such-task") >= 0, output::toString);
    }

    @Test
    void aCustomExportWithoutAProfileIsAUsageError() throws Exception {
        StringBuilder output = new StringBuilder();

        // -e without -pp is a usage error.
        assertEquals(255, cli(output, "-l", "-n", "Sales", "-e", "-o", home.resolve("e").toString()), output::toString);
        assertTrue(output.indexOf("No profile specified") >= 0, output::toString);
    }

    @Test
    void aCustomExportWithAWebProfileWritesTheSiteAndExits0() throws Exception {
        Path out = home.resolve("site");
        StringBuilder output = new StringBuilder();

        // -pp takes the stored profile's title, not its id web.
        assertEquals(0, cli(output, "-l", "-n", "Sales", "-e", "-pp", "Intranet pages", "-o", out.toString()),
                output::toString);
        String index = Files.readString(out.resolve("index.html"));
        assertTrue(index.contains("Order handling"), index);
        try (var pages = Files.list(out.resolve("pages"))) {
            // With one model in the repository, the pages folder must hold exactly two entries;
            // the try block closes the listing stream.
            assertEquals(2, pages.count());
        }
    }

    /** The program's own publish profile (Excel) is the wizard's; no stored profile or service has its title. */
    @Test
    void aCustomExportWithAnUnknownProfileFailsWith1AndWritesNothing() throws Exception {
        Path out = home.resolve("custom");
        StringBuilder output = new StringBuilder();

        // A title that matches no profile passes the usage checks but fails later, so the exit
        // code is 1 rather than 255.
        assertEquals(1, cli(output, "-l", "-n", "Sales", "-e", "-pp", "Excel export", "-o", out.toString()),
                output::toString);
        assertTrue(output.indexOf("Could not find profile with name: Excel export") >= 0, output::toString);
        // The output folder is not even created.
        assertFalse(Files.exists(out));
    }

    @Test
    void aScriptRunsOnTheOpenRepositoryAndWritesAFile() throws Exception {
        Path script = home.resolve("titles.js");
        Path out = home.resolve("titles.txt");
        // The script reaches Java classes through Java.type, takes the store of the repository the
        // command line opened, and writes the first model header's title to the output path, which
        // is spliced into a quoted literal.
        Files.writeString(script, "var store = Java.type('se.pelrabex.extender.ExtensionFramework').getStore();\n"
                + "var ids = store.getCurrentWorkspace().findModelIDs();\n"
                + "var title = store.getModelStore().findModelHeaders(ids).get(0).getTitle();\n"
                + "Java.type('java.nio.file.Files').writeString(Java.type('java.nio.file.Path').of('" + out + "'), title);\n");
        StringBuilder output = new StringBuilder();

        // -s runs the script with the repository already open.
        assertEquals(0, cli(output, "-l", "-n", "Sales", "-s", script.toString()), output::toString);
        // The title of the only model, so the script read the repository's content.
        assertEquals("Order handling", Files.readString(out));
    }
}
