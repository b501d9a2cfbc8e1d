package se.pelrabex.mt.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import galvovan.TestProgram;
import galvovan.language.Babel;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.features.Features;
import se.pelrabex.mt.exp.ExportServiceImpl;

/**
 * File &gt; Import of a .bmt on the demo licence, with the extension framework started as the program starts it.
 */
class ImportServiceImplTest {

    @TempDir
    static Path home;

    private static MTStore store;

    @BeforeAll
    static void startFramework() throws Exception {
        store = TestProgram.start(home);
    }

    @AfterAll
    static void closeFramework() {
        TestProgram.stop();
    }

    /** A file that would pass the demo model limit shows the demo message and adds nothing; a small one imports. */
    @Test
    void aFilePastTheDemoModelLimitIsRefusedAndASmallOneImports() throws Exception {
        int limit = ExtensionFramework.getService(Features.class).getModelLimits();
        TestProgram.open("Source");
        for (int i = 0; i <= limit; i++) {
            store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString()).save();
        }
        List<Long> ids = store.getCurrentWorkspace().findModelIDs();
        File large = home.resolve("large.bmt").toFile();
        File small = home.resolve("small.bmt").toFile();
        ExportServiceImpl.export(ids, large);
        ExportServiceImpl.export(ids.subList(0, 1), small);
        TestProgram.open("Target");

        FutureTask<Integer> refused = new FutureTask<>(() -> ImportServiceImpl.importFile(large));
        SwingUtilities.invokeLater(refused);
        JOptionPane message = TestProgram.find(TestProgram.dialog("Demo_license_restriction.title"), JOptionPane.class);
        assertEquals(String.format(Babel.getInstance().getLanguageBundle().getString("Demo_license_model.message"), limit),
                message.getMessage());
        SwingUtilities.getWindowAncestor(message).dispose();
        assertEquals(-1, refused.get());
        assertEquals(0, store.getCurrentRepository().findModelCount());

        assertEquals(1, ImportServiceImpl.importFile(small));
        assertEquals(1, store.getCurrentRepository().findModelCount());
    }
}
