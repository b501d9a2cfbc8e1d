/*
 * Runs the local, folder-based store end to end: each test opens a repository folder under a
 * temporary directory through connectToLocalRepository, which makes it the store's current
 * repository. The open connection gives the store its current repository, workspace, language and
 * user, and most helpers and assertions read through those. modelWithTwoSymbols builds a small
 * graph of two symbols and one edge, and the tests then check persistence across reopening,
 * snapshots, renaming and deletion, listener order, saving from a background thread, users and
 * privileges, direct SQL, export and import, edit locks and workflow states. A folder opened again
 * by another user name shows that user's view, and this is how the privilege and lock tests switch
 * users.
 */
package se.pelrabex.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.shell.modeling.impl.LockState;
import se.pelrabex.mt.shell.modeling.impl.dnd.ImageImporter;

/**
 * The local store as the program reaches it: through the connection factory and the store service.
 */
class LocalStoreTest {

    @TempDir
    Path dir;

    /**
     * Both fields hold the same object. storeImpl serves the constructors that take the concrete
     * class; store is the interface the program uses.
     */
    private StoreImpl storeImpl;
    private MTStore store;
    private MTConnectionFactory factory;

    @BeforeEach
    void setUp() {
        storeImpl = new StoreImpl();
        store = storeImpl;
        // A new factory and store for each test, so no current repository carries over.
        factory = new LocalConnectionFactory(storeImpl, new DerbyDataSourceFactory());
    }

    /**
     * The user name "tester" opens the folder first; this first opener is expected to be an
     * administrator. The connection is returned already open.
     */
    private MTRepositoryConnection create(String name) throws Exception {
        MTRepositoryConnection c = factory.connectToLocalRepository("tester", dir.resolve(name).toFile());
        c.open();
        return c;
    }

    /**
     * This needs an open repository, because it uses the current workspace and language. The model
     * is saved before anything is placed on it. Two symbols, Order then Ship, each get a vertex,
     * and the edge runs from Order to Ship.
     */
    private MTCompleteModel modelWithTwoSymbols(String title) throws Exception {
        MTWorkspace ws = store.getCurrentWorkspace();
        MTLanguage lang = store.getCurrentLanguage();
        MTCompleteModel model = ws.createModel(new UnknownModelType("process"), UUID.randomUUID().toString());
        model.setTitle(lang, title);
        model.save();
        SymbolVariant variant = new UnknownSymbolType("activity").getVariants().get(0);
        List<MTCompleteVertex> vertices = new ArrayList<>();
        for (String name : List.of("Order", "Ship")) {
            MTCompleteSymbol symbol = ws.createSymbol(variant, UUID.randomUUID().toString());
            symbol.setTitle(lang, name);
            symbol.save();
            // vertices.size() before each add is the index, so Order sits at (10, 20) and Ship at
            // (10 + 200 * 1, 20) = (210, 20).
            vertices.add(model.addSymbol(symbol, new Point(10 + 200 * vertices.size(), 20)));
        }
        // The casts reach addEdge and the edge's title and save, which the code calls on the
        // implementation classes. The two points given are the edge's control points.
        EdgeImpl edge = (EdgeImpl) ((ModelImpl) model).addEdge(new UnknownEdgeType("flow"), vertices.get(0), vertices.get(1),
                List.of(new Point(130, 50), new Point(210, 50)));
        edge.setTitle(lang, "then");
        edge.save();
        return model;
    }

    @Test
    void createAddCloseReopenReadBack() throws Exception {
        MTRepositoryConnection c = create("First");
        // Opening a new folder writes repository.properties into it.
        assertTrue(new File(dir.toFile(), "First/repository.properties").isFile());
        assertEquals("First", store.getCurrentRepository().getTitle());
        assertNotNull(store.getCurrentWorkspace().getConfiguration());
        assertTrue(store.getCurrentUser().isAdmin());
        assertEquals(1, store.getCurrentLanguages().size());
        long modelId = modelWithTwoSymbols("Sales").getID();
        c.close();
        // Closing the connection leaves the store with no current repository.
        assertNull(store.getCurrentRepository());

        MTRepositoryConnection again = factory.connectToLocalRepository("tester", dir.resolve("First").toFile());
        // This time the unopened connection is handed to the store, and the next line checks that
        // doing so opened it.
        store.setDataSourceConnection(again);
        assertTrue(again.isOpen());
        assertEquals(List.of(modelId), store.getCurrentWorkspace().findModelIDs());
        MTCompleteModel model = store.getModelStore().findModel(modelId).load();
        assertEquals("Sales", model.getTitle());
        assertEquals("process", model.getTypeID());
        assertEquals(2, model.getVertices().size());
        assertEquals(2, model.getSymbols().size());
        assertEquals(1, model.getEdges().size());
        MTCompleteEdge edge = model.getEdges().get(0);
        assertEquals("Order", edge.getFrom().getSymbol().getTitle());
        assertEquals("Ship", edge.getTo().getTitle());
        // The last control point from the helper, (210, 50), survives the round trip.
        assertEquals(new Point(210, 50), edge.getPath().getLastControlPoint());
        assertEquals("then", edge.getTitle());
        // The lowercase query "order" is expected to find the symbol titled Order, and only it.
        assertEquals(List.of(edge.getFrom().getSymbol().getID()),
                store.getCurrentWorkspace().findSymbolsByName("order", null, true, true));
        assertEquals(1, again.getModelCount());
        again.close();
    }

    /** A snapshot holds the approved model, with its content and symbols, and not the draft. */
    @Test
    void snapshotCopiesTheApprovedModels() throws Exception {
        MTRepositoryConnection c = create("Snap");
        MTCompleteModel approved = modelWithTwoSymbols("Frozen");
        // Approving the model and locking its revision is what lets the snapshot take it; the
        // second model stays a draft and is left out.
        approved.setWorkflowState(WorkflowState.APPROVED);
        approved.lockRevision().performOperation("approved");
        modelWithTwoSymbols("Draft");
        MTWorkspace snapshot = store.getCurrentWorkspace().createSnapshot("Release 1");
        assertTrue(snapshot.isLocked());
        assertEquals(store.getCurrentWorkspace().getID(), snapshot.getParent().getID());
        // The repository now has two workspaces: the original and the snapshot, whose parent is
        // the original.
        assertEquals(2, store.getCurrentRepository().findWorkspaceHeaders().size());
        // The connection switches workspace by setting the ID and then updating; only after both
        // does the current workspace become the snapshot.
        c.setWorkspaceID(snapshot.getID());
        c.updateWorkspace();
        assertEquals(1, store.getCurrentWorkspace().findModelIDs().size());
        MTCompleteModel copy = store.getModelStore().findModel(store.getCurrentWorkspace().findModelIDs().get(0)).load();
        assertEquals("Frozen", copy.getTitle());
        assertEquals(1, copy.getEdges().size());
        // Only the approved model's copy of Order exists in the snapshot, so the name search finds
        // one symbol.
        assertEquals(1, store.getCurrentWorkspace().findSymbolsByName("order", null, true, true).size());
        assertFalse(copy.getEditState().isEditable());
        c.close();
    }

    @Test
    void renameAndRemove() throws Exception {
        // The cast reaches renameTo, delete and the repository UUID, which the code calls on the
        // local connection class.
        LocalRepositoryConnection c = (LocalRepositoryConnection) create("Old");
        String uuid = c.getRepositoryUUID();
        // Renaming closes the connection and renames the folder. After reopening, the title
        // follows the new folder name while the UUID stays the same.
        assertTrue(c.renameTo("New"));
        assertFalse(c.isOpen());
        assertTrue(dir.resolve("New").toFile().isDirectory());
        assertFalse(dir.resolve("Old").toFile().exists());
        c.open();
        assertEquals("New", store.getCurrentRepository().getTitle());
        assertEquals(uuid, store.getCurrentRepository().getUUID());
        // Deleting clears the current repository and removes the folder.
        assertTrue(c.delete());
        assertNull(store.getCurrentRepository());
        assertFalse(dir.resolve("New").toFile().exists());
    }

    @Test
    void listenersFireOnChange() throws Exception {
        List<String> events = new ArrayList<>();
        // Both listeners are added before the repository opens, so the opening event is recorded
        // too.
        store.addRepositoryStateListener(new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                events.add("opened " + repository.getTitle());
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                events.add("closing " + repository.getTitle());
            }
        });
        store.getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
            @Override
            public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository) {
                events.add("added");
            }

            @Override
            public void modelRemoved(String uuid, ModelType type, MTWorkspace workspace, MTRepository repository) {
                // The removed model reports its type, whose ID is "process" from the helper.
                events.add("removed " + type.getID());
            }
        });
        MTRepositoryConnection c = create("Events");
        MTCompleteModel model = modelWithTwoSymbols("M");
        assertTrue(model.remove());
        c.close();
        // Only one model addition is expected, even though the helper also saves symbols and an
        // edge.
        assertEquals(List.of("opened Events", "added", "removed process", "closing Events"), events);
    }

    @Test
    void symbolSavedInTheBackgroundLetsTheEventThreadReadIt() throws Exception {
        MTRepositoryConnection c = create("Busy");
        // The first vertex's symbol is Order.
        MTCompleteSymbol symbol = modelWithTwoSymbols("M").getVertices().get(0).getSymbol();
        List<String> read = new ArrayList<>();
        store.getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreAdapter() {
            @Override
            public void symbolChanged(MTSymbol changed, SymbolChangeEvent event) {
                try {
                    // invokeAndWait blocks the saving thread until the event thread has read the
                    // symbol's title.
                    SwingUtilities.invokeAndWait(() -> read.add(changed.getTitle()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Thread save = new Thread(symbol::save);
        save.start();
        // The join waits at most ten seconds. The thread being dead afterwards shows the save
        // finished, rather than waiting forever on the event thread.
        save.join(10000);
        assertFalse(save.isAlive());
        assertEquals(List.of("Order"), read);
        c.close();
    }

    @Test
    void imageDroppedOnAVertexIsItsImage() throws Exception {
        MTRepositoryConnection c = create("Pictures");
        MTCompleteModel model = modelWithTwoSymbols("M");
        File png = dir.resolve("logo.png").toFile();
        // A 4×4 image is written as a real PNG file, so the importer receives an existing file in
        // a file-list drop.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        new ImageImporter().importData(List.of(png), DataFlavor.javaFileListFlavor, model.getVertices().get(0), new Point(),
                null);
        MTCompleteModel reloaded = store.getModelStore().findModel(model.getID()).load();
        // The dropped file's URL is expected as the vertex's image URL after the model is
        // reloaded.
        assertEquals(png.toURI().toURL(), reloaded.getVertices().get(0).getImageURL());
        c.close();
    }

    @Test
    void homeModelChangeOfAStoredVertexIsKept() throws Exception {
        MTRepositoryConnection c = create("Home");
        MTCompleteModel model = modelWithTwoSymbols("M");
        MTCompleteVertex vertex = model.getVertices().get(0);
        // A vertex placed through addSymbol starts out owning its symbol. Saving only the vertex
        // must keep the change, as the reload shows.
        assertTrue(vertex.isOwningSymbol());
        vertex.setOwningSymbol(false);
        vertex.save();
        MTCompleteModel reloaded = store.getModelStore().findModel(model.getID()).load();
        assertFalse(reloaded.getVertices().get(0).isOwningSymbol());
        c.close();
    }

    @Test
    void removedUserAddedAgainHasAccess() throws Exception {
        // tester creates the folder and so becomes its administrator. guest opens it once, so the
        // repository knows guest before tester reopens it.
        create("Team").close();
        MTRepositoryConnection guest = factory.connectToLocalRepository("guest", dir.resolve("Team").toFile());
        guest.open();
        guest.close();
        MTRepositoryConnection c = factory.connectToLocalRepository("tester", dir.resolve("Team").toFile());
        c.open();
        MTRepository repository = store.getCurrentRepository();
        MTUser user = (MTUser) store.getServer().findUser("guest");
        // Removing guest and then adding guest back is expected to restore access.
        repository.removeUser(user);
        repository.addUser(user);
        assertTrue(repository.findAllUsersWithAccess().stream().anyMatch(u -> u.getUserId().equals("guest")));
        c.close();
    }

    @Test
    void privilegeTheUserLacksIsRefused() throws Exception {
        create("Shared").close();
        MTRepositoryConnection other = factory.connectToLocalRepository("guest", dir.resolve("Shared").toFile());
        other.open();
        // guest, who did not create the folder, is neither an administrator nor holds
        // LANGUAGE_EDIT.
        assertFalse(store.getCurrentUser().isAdmin());
        assertFalse(store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT));
        // Creating and titling the language goes through; only the save is refused, and the
        // language count stays at 1.
        MTLanguage language = store.getCurrentRepository().createLanguage();
        language.setTitle("Svenska");
        assertThrows(MTAccessException.class, language::save);
        assertEquals(1, store.getCurrentLanguages().size());
        other.close();
    }

    @Test
    void permissionGroupAndProfileStatementsRun() throws Exception {
        create("Sql");
        modelWithTwoSymbols("M");
        long repositoryID = store.getCurrentRepository().getID();
        // The statements are scoped to this repository and the current permission group;
        // String.format puts both IDs in.
        long groupID = store.getCurrentPermissionGroup().getID();
        // One SET clause is shared by the model, symbol and external_doc updates. It leaves
        // all_write at 0 and every other permission at 1.
        String set = "owner_read = 1, owner_write = 1, group_read = 1, group_write = 1, all_read = 1, all_write = 0";
        store.runUnsafeSQL(String.format("update model set %s where fk_repository = %s and fk_group = %s;", set, repositoryID, groupID));
        store.runUnsafeSQL(String.format("update symbol set %s where fk_repository = %s and fk_group = %s;", set, repositoryID, groupID));
        store.runUnsafeSQL(String.format("update external_doc set %s where fk_repository = %s and fk_group = %s;", set, repositoryID, groupID));
        // All live configurations share a single profile, so there is one distinct row.
        List<List<Object>> rows = store.runUnsafeSQL("SELECT DISTINCT fk_profile FROM live_configuration");
        assertEquals(1, rows.size());
        // The result is expected to have one row more than the two symbols made by the helper,
        // hence the subtraction of 1.
        assertEquals(2, store.runUnsafeSQL("SELECT id FROM symbol WHERE all_write = 0").size() - 1);
        // create's connection was not kept, so it is closed through the store.
        store.getRepositoryConnection().close();
    }

    @Test
    void exportToBmtAndImportIntoNewRepository() throws Exception {
        create("Source");
        modelWithTwoSymbols("Exported");
        File bmt = dir.resolve("export.bmt").toFile();
        ExportServiceImpl export = new ExportServiceImpl(storeImpl);
        MTExportConfig config = export.createConfig();
        // Every model in the current workspace is selected for export.
        config.addContent(MTModel.class, store.getCurrentWorkspace().createQuery().models().selectAll());
        config.setExportFile(bmt);
        export.runExport(config);
        store.getRepositoryConnection().close();
        // The export file is a ZIP archive, and it is expected to contain config.xml.
        try (ZipFile zip = new ZipFile(bmt)) {
            assertNotNull(zip.getEntry("config.xml"));
        }

        create("Target");
        ImportServiceImpl importService = new ImportServiceImpl(storeImpl);
        // The file is read into an import configuration first; the version and model count are
        // checked before anything is imported.
        MTImportConfig importConfig = importService.createConfig(bmt, false);
        assertTrue(importConfig.isCompatibleVersion());
        assertEquals(1, importConfig.getModelCount().orElseThrow());
        MTLanguage fileLanguage = importConfig.getImportFileLanguages().get(0);
        // The file's only language is mapped onto the target's current language, so titles land in
        // that language.
        importConfig.setLanguageMapping(Map.of(fileLanguage.getUUID(), store.getCurrentLanguage()));
        importConfig.setAlwaysOverwrite(true);
        List<Object> created = new ArrayList<>();
        // Progress updates are ignored, every conflict is answered MERGED, and each created entity
        // is collected for the count below.
        importService.runImport(importConfig, new MTImportCallback() {
            @Override
            public void update(String message, boolean indeterminate, int percent) {
            }

            @Override
            public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                return MTMerger.MergeResult.MERGED;
            }

            @Override
            public <T> void entityCreated(Class<T> type, T entity) {
                created.add(entity);
            }
        });
        // The import reports three created entities.
        assertEquals(3, created.size());
        List<Long> ids = store.getCurrentWorkspace().findModelIDs();
        assertEquals(1, ids.size());
        MTCompleteModel model = store.getModelStore().findModel(ids.get(0)).load();
        assertEquals("Exported", model.getTitle());
        assertEquals(2, model.getVertices().size());
        assertEquals(1, model.getEdges().size());
        assertEquals("then", model.getEdges().get(0).getTitle());
        store.getRepositoryConnection().close();
    }

    /** A model locked by one user: another user sees it as not editable, and neither locks nor saves it. */
    @Test
    void anotherUsersEditLockIsHonoured() throws Exception {
        MTRepositoryConnection c = create("Locked");
        String uuid = modelWithTwoSymbols("Order").getUUID();
        // tester takes a 15-minute lock. It is expected to outlast closing, since guest sees it
        // after reopening.
        new LockState(store.getCurrentWorkspace().findModel(uuid)).aquireLock(LockState.LockDuration.MINUTES_15);
        c.close();

        MTRepositoryConnection other = factory.connectToLocalRepository("guest", dir.resolve("Locked").toFile());
        other.open();
        MTCompleteModel model = (MTCompleteModel) store.getCurrentWorkspace().findModel(uuid);
        // guest has write permission, so it is the lock alone that makes the model not editable.
        assertTrue(model.getEditState().hasWritePermission());
        assertFalse(model.getEditState().isEditable());
        LockState lock = new LockState(model);
        // guest's own lock attempt leaves it unlocked, and saving throws MTRemoteChangeException.
        lock.aquireLock(LockState.LockDuration.MINUTES_15);
        assertFalse(lock.isLocked());
        assertThrows(MTRemoteChangeException.class, model::save);
        other.close();
    }

    /** As the maintenance flow does for an approved model: one new revision makes it editable again. */
    @Test
    void openingAnApprovedModelForMaintenanceMakesItEditable() throws Exception {
        MTRepositoryConnection c = create("Approved");
        MTCompleteModel model = modelWithTwoSymbols("Order");
        model.setWorkflowState(WorkflowState.APPROVED);
        // Approving the model and locking its revision make it not editable.
        model.lockRevision().performOperation("approved");
        assertFalse(model.getEditState().isEditable());

        // One new revision, with a null argument, is expected to return the model to EDITABLE and
        // make it editable.
        model.createRevision().performOperation(null);
        assertEquals(WorkflowState.EDITABLE, model.getWorkflowState());
        assertTrue(model.getEditState().isEditable());
        c.close();
    }
}
