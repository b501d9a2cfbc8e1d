/*
 * Exercises the repository manager's work on local repositories against a program started once in
 * a temporary home. All tests share one store and one LocalRepositorySourceModel built before they
 * run. Each test opens a repository on that store, works on it, and closes it again, so the
 * store's current repository changes from test to test. Helpers create repositories, export models
 * to .bmt files and write minimal zip exports. Tests that touch Swing do so on the event thread.
 * Where a modal dialog would block, they use invokeLater and wait for the dialog with
 * TestProgram.find, then dispose it so the blocked call can return.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.TestProgram;
import galvovan.language.Babel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.stream.IntStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.exp.ExportServiceImpl;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.imp.ImportServiceImpl;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The repository manager's jobs on local repositories, with the extension framework started as the
 * program starts it: a repository made from an exported .bmt, the .bmt version check, the open of a
 * renamed repository with its configuration set up, the Lite start page's import of a .bmt, File &gt; Export
 * and Import of two models, the demo licence's model limit in the New model dialog and in File &gt; Import,
 * and a help action provider's entry in the Help menu.
 */
class LocalRepositoryJobsTest {

    /**
     * Static, so one directory serves every test; local repositories are created under its
     * "repositories" folder.
     */
    @TempDir
    static Path home;

    private static LocalRepositorySourceModel model;
    private static MTStore store;

    @BeforeAll
    static void startFramework() throws Exception {
        store = TestProgram.start(home);
        Shell shell = TestProgram.nothing(Shell.class);
        model = new LocalRepositorySourceModel(store, new UIProgressBar(null), shell);
        model.loadContent();
        RepositoryConfigurationDudemeister.init(store);
    }

    @AfterAll
    static void closeFramework() {
        model.dispose();
        TestProgram.stop();
    }

    private static MTRepositoryConnection create(String name, String configXML) {
        // The repository is created under the root node of the shared source model.
        RepositorySourceModel.CreateRepositoryResult result = model.createRepository(model.getRootNode(), name, false, configXML);
        // Asserts OK, so a failed creation stops the test here instead of failing later on a
        // missing repository.
        assertEquals(RepositorySourceModel.CreateRepositoryResult.Message.OK, result.getMessage());
        return result.getRepository();
    }

    /** Creates a repository holding one model and exports it to a .bmt with the store's export service. */
    private static File exportOneModel(String repository, String title) throws Exception {
        MTRepositoryConnection source = create(repository, RepositoryConfigurationFactory.getStandardConfiguration());
        // Opening makes this repository current, so the workspace and language below belong to it.
        source.open();
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel exported = ws.createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        exported.setTitle(store.getCurrentLanguage(), title);
        exported.save();
        // The .bmt file is named after the repository and lands in the shared home.
        File bmt = home.resolve(repository + ".bmt").toFile();
        MTExportService exportService = ExtensionFramework.getService(MTExportService.class);
        MTExportConfig config = exportService.createConfig();
        // Every model of the workspace is exported, which is the one created just above.
        config.addContent(MTModel.class, ws.createQuery().models().selectAll());
        config.setExportFile(bmt);
        exportService.runExport(config);
        // Closing the source here leaves no current repository before the caller goes on.
        source.close();
        return bmt;
    }

    @Test
    void aRepositoryIsCreatedFromAnExportedBmt() throws Exception {
        File bmt = exportOneModel("Sales", "Order handling");

        // As the create worker does: validate the chosen file, create with its configuration, import
        AutoImporter importer = new AutoImporter(model.getProgress());
        // Follows the create worker's order: choose the file, validate it, create the repository
        // from the configuration held in the file, then import.
        importer.setExportFile(bmt, null);
        assertEquals(AutoImporter.ValidationResult.OK, importer.validateExportFile());
        // The configuration carried by the .bmt names the exported model's type, so the copy can
        // hold that model.
        assertTrue(importer.getConfiguration().contains("generalmodel"));
        MTRepositoryConnection copy = create("Sales copy", importer.getConfiguration());
        importer.startImport(copy);

        // The model count is read from the connection before the repository is opened, and the
        // fallback -1 would signal that it was never set.
        assertEquals(1, copy.getIntegerProperty("modelCount", -1));
        copy.open();
        List<Long> ids = store.getCurrentWorkspace().findModelIDs();
        assertEquals(1, ids.size());
        assertEquals("Order handling", store.getModelStore().findModel(ids.get(0)).load().getTitle());
        copy.close();
    }

    /** Writes a zip holding an export.xml of the given format version. */
    private static File exportOfVersion(String name, int version) throws Exception {
        // The zip holds only an export.xml whose root element has the version attribute, which is
        // all the version check reads.
        File file = home.resolve(name).toFile();
        try (OutputStream out = Files.newOutputStream(file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("export.xml"));
            zip.write(("<export version=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    @Test
    void theBmtVersionCheckRefusesNewerFilesAndNonZipFiles() throws Exception {
        AutoImporter importer = new AutoImporter(model.getProgress());
        // Before any file is set, validation reports NO_FILE_SELECTED.
        assertEquals(AutoImporter.ValidationResult.NO_FILE_SELECTED, importer.validateExportFile());
        // setExportFile returns the validation result directly: version 1 passes, while 99 is
        // newer than the program supports.
        assertEquals(AutoImporter.ValidationResult.OK, importer.setExportFile(exportOfVersion("v1.bmt", 1), null));
        assertEquals(AutoImporter.ValidationResult.NEWER_VERSION, importer.setExportFile(exportOfVersion("v99.bmt", 99), null));
        File text = home.resolve("notes.bmt").toFile();
        Files.writeString(text.toPath(), "not a zip");
        // A file with the .bmt extension that is not a zip is reported as ERROR instead of
        // throwing.
        assertEquals(AutoImporter.ValidationResult.ERROR, importer.setExportFile(text, null));
    }

    @Test
    void openingARenamedRepositorySetsUpItsConfigurationAndTitle() throws Exception {
        MTRepositoryConnection created = create("Support", RepositoryConfigurationFactory.getStandardConfiguration());
        // RepositoryNode is an inner class, so it is created through the model instance.
        RepositorySourceModel.RepositoryNode node = model.new RepositoryNode(model.getRootNode(), created);
        // the tree is changed on the event thread, as the repository manager changes it
        SwingUtilities.invokeAndWait(() -> model.getRootNode().addRepository(node));
        // Renaming also renames the folder, which is why the connection below points at
        // repositories/"Support desk".
        model.renameRepositoryImpl(node, "Support desk");
        MTRepositoryConnection renamed = ExtensionFramework.getService(MTConnectionFactory.class)
                .connectToLocalRepository(null, home.resolve("repositories").resolve("Support desk").toFile());

        CountDownLatch opened = new CountDownLatch(1);
        // The callback counts the latch down once the open finishes, and the test waits up to 60
        // seconds for it.
        model.openRepositoryConnection(renamed, null, opened::countDown);
        assertTrue(opened.await(60, TimeUnit.SECONDS));

        assertEquals("Support desk", store.getCurrentRepository().getTitle());
        // Opening sets up RepositoryConfigurationDudemeister for the opened repository.
        assertNotNull(RepositoryConfigurationDudemeister.instance());
        renamed.close();
        // After close the store has no current repository.
        assertNull(store.getCurrentRepository());
    }

    @Test
    void theLiteImportTakesASingleModelBmtAsAPrivateDraft() throws Exception {
        File bmt = exportOneModel("Lite source", "Invoicing");
        LocalLiteRepositoryDataSource lite = new LocalLiteRepositoryDataSource(model);
        // The model count is read from the file without importing it.
        assertEquals(Optional.of(1), lite.getModelCount(bmt));
        // The import uses the first language stored in the file.
        MTLanguage language = lite.getLanguages(bmt).get(0);

        // The import runs asynchronously; get blocks for up to 60 seconds and rethrows any
        // failure.
        List<MTCompleteModel> imported = lite.importModelsAsync(bmt, language).get(60, TimeUnit.SECONDS);

        // The Lite import opens its own repository and leaves it current, which is why it is
        // closed through the store's connection at the end.
        assertEquals("Lite Local Repository", store.getCurrentRepository().getTitle());
        assertEquals(1, imported.size());
        assertEquals("Invoicing", imported.get(0).getTitle());
        assertEquals(WorkflowState.DRAFT, imported.get(0).getWorkflowState());
        store.getRepositoryConnection().close();
    }

    /** A process model holding a role for each name, in a row, the first joined to the others by edges of the type. */
    private static void modelWithRoles(String title, String edgeType, String... roles) throws Exception {
        MTCompleteModel m = store.getCurrentWorkspace().createModel(new UnknownModelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        m.setTitle(store.getCurrentLanguage(), title);
        m.save();
        List<MTCompleteVertex> vertices = new ArrayList<>();
        for (String role : roles) {
            MTCompleteSymbol s = store.getCurrentWorkspace().createSymbol(new UnknownSymbolType("ROLE").getVariants().get(0),
                    UUID.randomUUID().toString());
            s.setTitle(store.getCurrentLanguage(), role);
            s.save();
            // Roles are placed 200 apart along one row.
            vertices.add(m.addSymbol(s, new Point(20 + 200 * vertices.size(), 20)));
            // From the second role on, each new role is joined from the first role by an edge that
            // is saved at once. With Clerk and Buyer that gives one edge Clerk to Buyer; a lone
            // Accountant gets none.
            if (vertices.size() > 1) {
                m.addEdge(new UnknownEdgeType(edgeType), vertices.get(0), vertices.get(vertices.size() - 1), List.of()).save();
            }
        }
    }

    @Test
    void twoModelsExportedFromTheFileMenuAreImportedIntoAnotherRepository() throws Exception {
        MTRepositoryConnection source = TestProgram.open("Exporter");
        modelWithRoles("Orders", "INTERRELATES_WITH", "Clerk", "Buyer");
        modelWithRoles("Billing", "INTERRELATES_WITH", "Accountant");
        File bmt = home.resolve("two models.bmt").toFile();
        // Exports every model ID of the workspace through the same static call File > Export uses.
        ExportServiceImpl.export(store.getCurrentWorkspace().findModelIDs(), bmt);
        source.close();

        MTRepositoryConnection target = TestProgram.open("Importer");
        // importFile returns the number of models it imported.
        assertEquals(2, ImportServiceImpl.importFile(bmt));
        List<MTModelHeader> models = store.getModelStore().findModelHeaders(store.getCurrentWorkspace().findModelIDs());
        // Titles are sorted before comparison, so the test does not depend on the order of the
        // model IDs.
        assertEquals(List.of("Billing", "Orders"), models.stream().map(MTModelHeader::getTitle).sorted().toList());
        MTCompleteModel orders = models.stream().filter(m -> m.getTitle().equals("Orders")).findFirst().orElseThrow().load();
        assertEquals(1, orders.getEdges().size());
        // The one Orders edge must still end at Buyer after import.
        assertEquals("Buyer", orders.getEdges().get(0).getTo().getSymbol().getTitle());
        target.close();
    }

    /** A repository language of the given locale, saved. */
    private static MTLanguage language(String code, String country) {
        // Creates a language with the code as its title and saves it at once, so models can be
        // titled in it right away.
        MTLanguage l = store.getCurrentRepository().createLanguage();
        l.setTitle(code);
        l.setLocale(new MTLocale(code, country));
        l.save();
        return l;
    }

    /** File &gt; Import of a file in English and German into a repository in English and Swedish, Swedish current. */
    @Test
    void aFileLanguageMatchingNoneGoesIntoTheCurrentLanguage() throws Exception {
        MTRepositoryConnection source = TestProgram.open("English and German");
        MTCompleteModel m = store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        m.setTitle(store.getCurrentLanguage(), "Orders");
        m.setTitle(language("de", "DE"), "Bestellungen");
        m.save();
        File bmt = home.resolve("bilingual.bmt").toFile();
        ExportServiceImpl.export(store.getCurrentWorkspace().findModelIDs(), bmt);
        source.close();

        MTRepositoryConnection target = TestProgram.open("English and Swedish");
        MTLanguage english = store.getCurrentLanguage();
        MTLanguage swedish = language("sv", "SE");
        // Swedish is made current before import. English in the file matches English in the
        // repository, while German matches nothing and goes into Swedish.
        store.setCurrentLanguage(swedish);
        assertEquals(1, ImportServiceImpl.importFile(bmt));
        MTModelHeader imported = store.getModelStore().findModelHeaders(store.getCurrentWorkspace().findModelIDs()).get(0);
        assertEquals("Orders", imported.getTitle(english));
        assertEquals("Bestellungen", imported.getTitle(swedish));
        target.close();
    }

    /** On the demo licence, File &gt; Import counts the models already in the repository: the file is refused. */
    @Test
    void anImportPastTheDemoModelLimitIsRefusedWithTheDemoMessage() throws Exception {
        // The limit comes from the Features service and is also used to format the expected
        // message.
        int limit = ExtensionFramework.getService(Features.class).getModelLimits();
        MTRepositoryConnection source = TestProgram.open("Limit source");
        // The source is filled to the limit, and the target already holds one model, so importing
        // the file would go past the limit.
        for (int i = 0; i < limit; i++) {
            store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString()).save();
        }
        File bmt = home.resolve("limit.bmt").toFile();
        ExportServiceImpl.export(store.getCurrentWorkspace().findModelIDs(), bmt);
        source.close();

        MTRepositoryConnection target = TestProgram.open("Limit target");
        store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString()).save();
        // The import runs on the event thread through invokeLater, because it shows a modal
        // message that would block the test thread.
        FutureTask<Integer> refused = new FutureTask<>(() -> ImportServiceImpl.importFile(bmt));
        SwingUtilities.invokeLater(refused);
        JOptionPane message = TestProgram.find(TestProgram.dialog("Demo_license_restriction.title"), JOptionPane.class);
        assertEquals(String.format(Babel.getInstance().getLanguageBundle().getString("Demo_license_model.message"), limit),
                message.getMessage());
        // Disposing the message window lets the import return, and get then gives -1 for the
        // refused file.
        SwingUtilities.getWindowAncestor(message).dispose();
        assertEquals(-1, refused.get());
        // Only the target's own model remains, so nothing from the file was imported.
        assertEquals(1, store.getCurrentRepository().findModelCount());
        target.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The Lite start page's New model dialog on the demo licence: the eleventh model is refused. */
    @Test
    void theEleventhModelOnTheDemoLicenceIsRefusedWithTheDemoMessage() throws Exception {
        // Creates the repository with the standard configuration and fills it to the model limit.
        MTRepositoryConnection demo = create("Demo", RepositoryConfigurationFactory.getStandardConfiguration());
        demo.open();
        int limit = ExtensionFramework.getService(Features.class).getModelLimits();
        for (int i = 0; i < limit; i++) {
            store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString()).save();
        }
        List<String> created = new ArrayList<>();
        AtomicReference<NewModelDialog> dialog = new AtomicReference<>();
        // The dialog is built on the event thread. Its callback records each created name, so an
        // empty list later means the callback never ran.
        SwingUtilities.invokeAndWait(() -> dialog.set(new NewModelDialog(null, null, (type, name) -> created.add(name))));
        JTextField name = field(dialog.get(), "nameField");
        JButton ok = field(dialog.get(), "okButton");
        SwingUtilities.invokeAndWait(() -> name.setText("Eleventh"));
        // The click goes through invokeLater, because the modal message it brings up would block
        // invokeAndWait.
        SwingUtilities.invokeLater(ok::doClick);

        JOptionPane message = TestProgram.find(TestProgram.dialog("Demo_license_restriction.title"), JOptionPane.class);
        assertEquals(String.format(Babel.getInstance().getLanguageBundle().getString("Demo_license_model.message"), limit),
                message.getMessage());
        SwingUtilities.getWindowAncestor(message).dispose();
        assertTrue(created.isEmpty());
        // The count stays at the limit, so the dialog created no model.
        assertEquals(limit, store.getCurrentRepository().findModelCount());
        demo.close();
    }

    @Test
    void theActionOfAHelpActionProviderIsInTheManagersHelpMenu() throws Exception {
        AtomicReference<JMenu> help = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = RepositoryManager.instance().getJMenuBar();
            // The Help menu is taken as the last menu on the manager's menu bar.
            help.set(bar.getMenu(bar.getMenuCount() - 1));
        });
        Action guide = new AbstractAction("Modeling guide") {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
        // HelpActionProvider has a single method, so a lambda serves as the provider.
        ServiceRegistration<HelpActionProvider> registration = ExtensionFramework.getContext()
                .registerService(HelpActionProvider.class, () -> List.of(guide), null);
        try {
            // Polls until an item whose action is this very instance appears; getItem gives null
            // for entries that are not menu items, such as separators.
            TestProgram.await(() -> IntStream.range(0, help.get().getItemCount())
                    .anyMatch(i -> help.get().getItem(i) != null && help.get().getItem(i).getAction() == guide));
        } finally {
            // Unregistering in finally keeps the provider from staying in the framework for the
            // other tests.
            registration.unregister();
        }
    }
}
