/*
 * Checks that LocalRepositorySourceModel turns folder and repository operations into directories
 * under a temporary repositories folder, and that it refuses illegal, duplicate or clashing names.
 * Before each test, the roaming-settings system property and the repositoriesPath setting are
 * pointed into the JUnit temporary directory. The model is then built over a connection factory
 * that hands out proxy connections knowing only their folder's name. Each test calls loadContent
 * before asking for the root node. The tests attach FolderNode and RepositoryNode objects to their
 * parents by hand, so that the later name checks, moves and removals run against a tree that
 * matches the disk.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.ApplicationProperties;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The folder and name rules of the local repositories, on a temporary
 * repository folder.
 */
class LocalRepositorySourceModelTest {

    /**
     * JUnit gives every test method a fresh directory here and deletes it afterwards.
     */
    @TempDir
    Path temp;

    /**
     * The roaming property as it was before the test, so tearDown can put it back; null means it
     * was not set.
     */
    private String previousRoaming;
    private File repositories;
    private LocalRepositorySourceModel model;

    @BeforeEach
    void setUp() {
        previousRoaming = System.getProperty("2c8.appdata.roaming");
        // This has to come before createProperties, so the properties it creates or reads live
        // under the temporary directory rather than the real settings folder.
        System.setProperty("2c8.appdata.roaming", temp.resolve("roaming").toString());
        ApplicationProperties.createProperties();
        repositories = temp.resolve("repositories").toFile();
        // Only the path is set; the test that needs the folder to exist makes it with mkdirs.
        ApplicationProperties.setProperty("repositoriesPath", repositories.getPath());
        // The model is given three nulls and the name-only connection factory defined at the
        // bottom of this class.
        model = new LocalRepositorySourceModel(null, null, null, new NamedConnections());
    }

    @AfterEach
    void tearDown() {
        model.dispose();
        // System.setProperty refuses a null value, so an unset property is restored by clearing
        // it.
        if (previousRoaming == null) {
            System.clearProperty("2c8.appdata.roaming");
        } else {
            System.setProperty("2c8.appdata.roaming", previousRoaming);
        }
    }

    @Test
    void foldersAreCreatedOnDiskWithFileNameRules() throws Exception {
        // loadContent has to run before getRootNode, so the root node exists.
        model.loadContent();
        RepositorySourceModel.FolderNode root = model.getRootNode();

        // The first create succeeds and makes the directory; the same name then reports
        // EXISTING_FOLDER.
        assertEquals(RepositorySourceModel.CreateFolderResult.Message.OK, model.createFolderImpl(root, "Sales").getMessage());
        assertTrue(new File(repositories, "Sales").isDirectory());

        assertEquals(RepositorySourceModel.CreateFolderResult.Message.EXISTING_FOLDER, model.createFolderImpl(root, "Sales").getMessage());
        // The colon and the trailing period are each rejected before anything is written to disk.
        assertEquals(RepositorySourceModel.CreateFolderResult.Message.ILLEGAL_CHARACTERS, model.createFolderImpl(root, "a:b").getMessage());
        assertEquals(RepositorySourceModel.CreateFolderResult.Message.ENDS_WITH_PERIOD, model.createFolderImpl(root, "draft.").getMessage());
        assertFalse(new File(repositories, "a:b").exists());
    }

    @Test
    void foldersAreRenamedAndMovedButNotIntoThemselves() throws Exception {
        model.loadContent();
        RepositorySourceModel.FolderNode root = model.getRootNode();
        // The folder helper fails the test unless the create returns OK.
        RepositorySourceModel.FolderNode sales = folder(root, "Sales");
        RepositorySourceModel.FolderNode archive = folder(root, "Archive");

        // Renaming the node moves the directory: afterwards Marketing exists and Sales is gone.
        model.renameFolderImpl(sales, "Marketing");
        assertTrue(new File(repositories, "Marketing").isDirectory());
        assertFalse(new File(repositories, "Sales").exists());

        // Despite the variable's name, this is a new folder called Old.
        RepositorySourceModel.FolderNode marketing = folder(root, "Old");
        // Both renames throw: the first because a sibling is already called Archive, the second
        // because of the pipe character.
        assertThrows(Exception.class, () -> model.renameFolderImpl(marketing, "Archive"));
        assertThrows(Exception.class, () -> model.renameFolderImpl(marketing, "bad|name"));

        // Old moves into Archive, so its directory ends up at Archive/Old.
        model.moveFoldersImpl(List.of(marketing), archive);
        assertTrue(new File(repositories, "Archive/Old").isDirectory());
        // A folder can't be moved into itself.
        assertThrows(Exception.class, () -> model.moveFoldersImpl(List.of(archive), archive));
    }

    @Test
    void repositoryFoldersAreListedAsRepositoriesAndKeepTheirNameRules() throws Exception {
        // A directory holding repository.properties is listed as a repository; Projects has no
        // such file, so it is listed as a folder.
        File sales = new File(repositories, "Sales");
        assertTrue(sales.mkdirs());
        Files.writeString(new File(sales, "repository.properties").toPath(), "modelCount=0\n");
        assertTrue(new File(repositories, "Projects").mkdirs());

        // For each folder, the map holds an entry of its subfolders and the connections of the
        // repositories directly inside it.
        Map<RepositorySourceModel.RepositoryFolder, Map.Entry<List<RepositorySourceModel.RepositoryFolder>, List<MTRepositoryConnection>>> content = model.loadContent();
        Map.Entry<List<RepositorySourceModel.RepositoryFolder>, List<MTRepositoryConnection>> rootContent = content.get(model.getRootFolder());
        assertEquals(List.of("Projects"), rootContent.getKey().stream().map(RepositorySourceModel.RepositoryFolder::getName).toList());
        // The proxy connection answers getName with its directory's name.
        assertEquals(List.of("Sales"), rootContent.getValue().stream().map(MTRepositoryConnection::getName).toList());

        RepositorySourceModel.FolderNode root = model.getRootNode();
        // Tree nodes are inner classes, so they are built through the model instance.
        RepositorySourceModel.RepositoryNode node = model.new RepositoryNode(root, rootContent.getValue().get(0));
        root.addRepository(node);
        root.addSubFolder(model.new FolderNode(root, rootContent.getKey().get(0)));

        // The checks run against the nodes just attached: a repository name that is taken gives
        // DUPLICATE, a folder's name gives FOLDER_EXISTS, '?' is illegal, and a trailing period is
        // refused.
        assertEquals(RepositorySourceModel.CreateRepositoryResult.Message.DUPLICATE, model.createRepositoryImpl(root, "Sales", false, null).getMessage());
        assertEquals(RepositorySourceModel.CreateRepositoryResult.Message.FOLDER_EXISTS, model.createRepositoryImpl(root, "Projects", false, null).getMessage());
        assertEquals(RepositorySourceModel.CreateRepositoryResult.Message.ILLEGAL_CHARACTERS, model.createRepositoryImpl(root, "a?b", false, null).getMessage());
        assertEquals(RepositorySourceModel.CreateRepositoryResult.Message.ENDS_WITH_PERIOD, model.createRepositoryImpl(root, "v1.", false, null).getMessage());
        // The same clash seen from the other side: a folder can't take a repository's name.
        assertEquals(RepositorySourceModel.CreateFolderResult.Message.EXISTING_REPOSITORY, model.createFolderImpl(root, "Sales").getMessage());

        // The directory moves together with its properties file.
        model.renameRepositoryImpl(node, "Sales 2024");
        assertTrue(new File(repositories, "Sales 2024/repository.properties").isFile());
        assertFalse(sales.exists());
    }

    @Test
    void repositoriesMoveIntoFoldersAndOnlyEmptyFoldersAreRemoved() throws Exception {
        File sales = new File(repositories, "Sales");
        assertTrue(sales.mkdirs());
        Files.writeString(new File(sales, "repository.properties").toPath(), "modelCount=0\n");
        // Sales is the only repository, so it is the first connection under the root.
        MTRepositoryConnection connection = model.loadContent().get(model.getRootFolder()).getValue().get(0);
        RepositorySourceModel.FolderNode root = model.getRootNode();
        RepositorySourceModel.RepositoryNode node = model.new RepositoryNode(root, connection);
        root.addRepository(node);
        RepositorySourceModel.FolderNode archive = folder(root, "Archive");

        // Moving the repository moves its whole directory, properties file included, into Archive.
        model.moveRepositoriesImpl(List.of(node), archive);
        assertTrue(new File(repositories, "Archive/Sales/repository.properties").isFile());
        // The node is attached under Archive, so the folder is no longer empty in the tree.
        archive.addRepository(model.new RepositoryNode(archive, connection));
        // A folder that holds a repository can't be removed, and neither can the root.
        assertThrows(Exception.class, () -> model.removeFolderImpl(archive));
        assertThrows(Exception.class, () -> model.removeFolderImpl(root));

        RepositorySourceModel.FolderNode empty = folder(root, "Empty");
        // A folder with no content is removed from disk.
        model.removeFolderImpl(empty);
        assertFalse(new File(repositories, "Empty").exists());
    }

    @Test
    void aRepositoryInASubfolderIsAnnouncedUnderTheRootOfTheFlatList() throws Exception {
        File sales = new File(repositories, "Sales");
        assertTrue(sales.mkdirs());
        Files.writeString(new File(sales, "repository.properties").toPath(), "modelCount=0\n");
        MTRepositoryConnection connection = model.loadContent().get(model.getRootFolder()).getValue().get(0);
        RepositorySourceModel.FolderNode root = model.getRootNode();
        RepositorySourceModel.FolderNode archive = folder(root, "Archive");
        List<TreeModelEvent> events = new ArrayList<>();
        // Only insertions and removals are recorded.
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) { }
            public void treeNodesInserted(TreeModelEvent e) { events.add(e); }
            public void treeNodesRemoved(TreeModelEvent e) { events.add(e); }
            public void treeStructureChanged(TreeModelEvent e) { }
        });

        // The node is put into the Archive subfolder and then taken out, which gives one insert
        // event and one remove event.
        RepositorySourceModel.RepositoryNode node = model.new RepositoryNode(archive, connection);
        archive.addRepository(node);
        archive.removeRepository(node);

        assertEquals(2, events.size());
        for (TreeModelEvent e : events) {
            // Both events name the root's path and index 0, whichever folder the node was in.
            assertEquals(root.getPath(), e.getTreePath());
            assertEquals(0, e.getChildIndices()[0]);
        }
    }

    /**
     * createFolderImpl makes the directory and returns its RepositoryFolder; the node is built and
     * attached here, so later calls see the folder in the tree.
     */
    private RepositorySourceModel.FolderNode folder(RepositorySourceModel.FolderNode parent, String name) {
        RepositorySourceModel.CreateFolderResult result = model.createFolderImpl(parent, name);
        assertEquals(RepositorySourceModel.CreateFolderResult.Message.OK, result.getMessage());
        RepositorySourceModel.FolderNode node = model.new FolderNode(parent, result.getFolder());
        parent.addSubFolder(node);
        return node;
    }

    /** Connections that only know their folder's name; they are never opened. */
    private static class NamedConnections implements MTConnectionFactory {

        /**
         * Each call returns a new java.lang.reflect.Proxy over the connection interface, so no
         * repository is ever opened.
         */
        @Override
        public MTRepositoryConnection connectToLocalRepository(String userName, File folder) {
            return (MTRepositoryConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { MTRepositoryConnection.class }, (proxy, method, args) -> switch (method.getName()) {
                        // The dispatch goes by method name only: the name comes from the folder,
                        // flags and counts are fixed, hashCode and equals go by identity, and
                        // every other method returns null.
                        case "getName", "toString" -> folder.getName();
                        case "isOpen", "isTemplate" -> false;
                        case "isCurrentVersion" -> true;
                        case "getModelCount", "getIntegerProperty" -> 0;
                        case "hashCode" -> System.identityHashCode(proxy);
                        // Identity equality: two connections made for the same folder are not
                        // equal.
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });
        }

        @Override
        public se.pelrabex.extensions.store.connection.MTServerConnection connectToServer(se.pelrabex.extensions.auth.Server server) {
            // Server connections are not supported; these tests use local repositories only.
            throw new UnsupportedOperationException();
        }

        @Override
        public se.pelrabex.extensions.store.connection.MTServerRepositoryConnection connectToServerRepository(se.pelrabex.extensions.store.MTRepository repository) {
            throw new UnsupportedOperationException();
        }
    }
}
