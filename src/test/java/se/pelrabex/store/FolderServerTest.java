/*
 * Runs sign-in, user directory, privileges, templates, drafts and plug-in sync against a server
 * kept in a temporary folder, reached through StoreImpl and LocalConnectionFactory. setUp points
 * MTAuth's server-folder property at that folder, which is also the path the Server below returns
 * as its ID. Each test signs in through signIn, which starts MTAuth for a user and only then
 * connects and opens. The users.properties and groups.properties files written into the server
 * folder decide who may sign in and what groups exist. tearDown clears the property and shuts
 * MTAuth down, since both live for the whole process and would otherwise carry over into the next
 * test.
 */
package se.pelrabex.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galvovan.repository.users.ServerUsersModel;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extender.PluginFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.server.ServiceConnectException;

/**
 * The repository server stand-in as the program reaches it: through the connection factory and the store.
 */
class FolderServerTest {

    /**
     * A fresh folder for each test; it holds the server folder and, in the plug-in tests, the ext
     * folders.
     */
    @TempDir
    Path dir;

    private StoreImpl store;
    private LocalConnectionFactory factory;
    /**
     * The only members the anonymous Server overrides are its ID, which is the server folder path,
     * and its name.
     */
    private Server server;

    @BeforeEach
    void setUp() {
        // This is set before any sign-in. It names the same path that the Server below returns
        // from getID.
        System.setProperty(MTAuth.SERVER_FOLDER_PROPERTY, dir.resolve("server").toString());
        store = new StoreImpl();
        factory = new LocalConnectionFactory(store, new DerbyDataSourceFactory());
        server = new Server() {
            @Override
            public String getID() {
                return dir.resolve("server").toString();
            }

            @Override
            public String getName() {
                return "server";
            }
        };
    }

    @AfterEach
    void tearDown() {
        // This undoes setUp's system property and ends the MTAuth session begun by signIn, because
        // both are process-wide.
        System.clearProperty(MTAuth.SERVER_FOLDER_PROPERTY);
        MTAuth.shutdown();
    }

    /**
     * The order is fixed: MTAuth starts for the user before the server connection is made and
     * opened. The caller owns the returned open connection and closes it.
     */
    private MTServerConnection signIn(String user) throws Exception {
        MTAuth.startCommandline(user, null);
        MTServerConnection c = factory.connectToServer(server);
        c.open();
        return c;
    }

    @Test
    void firstUserIsAdministratorAndOthersNeedTheDirectory() throws Exception {
        // No users.properties exists yet, and the first user to sign in is checked to be an
        // administrator.
        MTServerConnection c = signIn("alice");
        assertTrue(store.isRemote());
        assertTrue(store.getCurrentUser().isAdmin());
        c.close();

        // With still no user directory, a second user is refused; "Unauthorized" is only the
        // assertion's failure text.
        assertThrows(ServiceConnectException.class, () -> signIn("mallory"), "Unauthorized");

        // Each line maps a user id to three bar-separated fields. The last field is true for alice
        // and false for bob, so bob's sign-in is expected to fail as disabled, naming him.
        Files.writeString(dir.resolve("server/users.properties"), "alice=Alice|A|true\nbob=Bob|B|false\n");
        DisabledUserException ex = assertThrows(DisabledUserException.class, () -> signIn("bob"));
        assertTrue(ex.getMessage().contains("bob"));
    }

    @Test
    void accessWithTwoPrivilegesThenOneRemoved() throws Exception {
        // The server folder is created up front so the later writeString into it cannot fail on a
        // missing parent.
        Files.createDirectories(dir.resolve("server"));
        MTServerConnection c = signIn("alice");
        MTRepository repository = store.getServer().createRepository("Processes", false, null);
        Files.writeString(dir.resolve("server/users.properties"), "alice=Alice|A|true\nbob=Bob|B|true\n");
        // The connection re-reads the edited directory; without this, findUser would not be
        // expected to know bob.
        c.syncUsers();
        MTUser bob = (MTUser) store.getServer().findUser("bob");

        // Bob becomes a user of the repository before privileges on it are granted to him.
        repository.addUser(bob);
        bob.addPrivilege(repository, RepositoryPrivilege.PUBLISH);
        bob.addPrivilege(repository, RepositoryPrivilege.EXPORT_DATA);
        // Both privileges are checked in one call, then each alone after one is removed.
        assertTrue(bob.hasPrivileges(repository, RepositoryPrivilege.PUBLISH, RepositoryPrivilege.EXPORT_DATA));

        bob.removePrivilege(repository, RepositoryPrivilege.EXPORT_DATA);
        assertTrue(bob.hasPrivileges(repository, RepositoryPrivilege.PUBLISH));
        assertFalse(bob.hasPrivileges(repository, RepositoryPrivilege.EXPORT_DATA));
        c.close();

        // bob may see the repository now, but not manage its users
        signIn("bob");
        // Under bob's own sign-in, the repository made by alice is looked up again by its ID.
        MTRepository seen = store.getServer().findRepository(repository.getID());
        assertEquals("Processes", seen.getTitle());
        MTUser self = store.getCurrentUser();
        // Bob holds only PUBLISH, so granting himself MANAGE_USERS is expected to throw
        // MTAccessException.
        assertThrows(MTAccessException.class, () -> self.addPrivilege(seen, RepositoryPrivilege.MANAGE_USERS));
    }

    @Test
    void refusesToRemoveYourOwnManageUsers() throws Exception {
        Files.createDirectories(dir.resolve("server"));
        MTServerConnection c = signIn("alice");
        MTRepository repository = store.getServer().createRepository("Processes", false, null);
        Files.writeString(dir.resolve("server/users.properties"), "alice=Alice|A|true\ncarol=Carol|C|true\n");
        c.syncUsers();
        MTUser carol = (MTUser) store.getServer().findUser("carol");
        repository.addUser(carol);
        // Carol is given MANAGE_USERS while alice is still signed in; carol then signs in as
        // herself.
        carol.addPrivilege(repository, RepositoryPrivilege.MANAGE_USERS);
        c.close();

        signIn("carol");
        ServerUsersModel model = new ServerUsersModel(store, false);
        // the editor's tree loads in the background, as when it is shown
        for (int i = 0; i < 200 && model.getChildCount(model.getRoot()) == 0; i++) {
            // 200 polls of 50 ms bound the wait for the tree's first children at ten seconds.
            Thread.sleep(50);
        }
        MTRepository repo = model.getRepositories().join().stream()
                .filter(r -> r.getID() == repository.getID()).findFirst().orElseThrow();
        MTUser self = store.getCurrentUser();
        // With carol in the first list and the second list empty, the check is expected to report
        // that the change would take away her own MANAGE_USERS.
        assertTrue(model.isRemovingManageUsersPrivilege(repo, List.of(self), List.of()));
    }

    @Test
    void repositoryFromTemplateIsClonedWithProgress() throws Exception {
        Files.createDirectories(dir.resolve("server"));
        signIn("alice");
        // A second argument of true makes a template, which the next line confirms by counting the
        // template headers.
        MTRepository template = store.getServer().createRepository("Template", true, null);
        assertEquals(1, store.getServer().findRepositoryTemplateHeaders().size());

        // The latch opens on the first ONLINE message whose id is not the template's, which means
        // the clone. Messages about the template itself are skipped.
        CountDownLatch online = new CountDownLatch(1);
        MessageListener listener = m -> {
            if ("ONLINE".equals(m.getValue("status")) && !String.valueOf(template.getID()).equals(m.getValue("id"))) {
                online.countDown();
            }
        };
        // The listener is subscribed before the clone is requested, so its ONLINE message cannot
        // arrive unheard. The finally block takes the listener off the shared message instance
        // even when the wait fails.
        FolderServerMessages.instance().subscribe(FolderServer.TOPIC, listener);
        try {
            store.getServer().createRepository("From template", template.getID(), List.of(), 0);
            // The clone is only checked after it reports ONLINE, waiting up to 60 seconds.
            assertTrue(online.await(60, TimeUnit.SECONDS));
        } finally {
            FolderServerMessages.instance().unsubscribe(FolderServer.TOPIC, listener);
        }
        MTRepository clone = store.getServer().findRepositories(false).stream()
                .filter(r -> r.getTitle().equals("From template")).findFirst().orElseThrow();
        assertEquals("From template", clone.getTitle());
        // The clone gets its own UUID and has exactly one workspace.
        assertFalse(clone.getUUID().equals(template.getUUID()));
        assertEquals(1, clone.findWorkspaces().size());
    }

    @Test
    void groupsComeFromTheUserDirectory() throws Exception {
        Files.createDirectories(dir.resolve("server"));
        // Both directory files are written before the sign-in. groups.properties maps the group
        // title Reviewers to its member bob.
        Files.writeString(dir.resolve("server/users.properties"), "alice=Alice|A|true\nbob=Bob|B|true\n");
        Files.writeString(dir.resolve("server/groups.properties"), "Reviewers=bob\n");
        signIn("alice");
        List<MTGroup> groups = store.getServer().findGroups();
        assertEquals(List.of("Reviewers"), groups.stream().map(MTGroup::getTitle).toList());
        MTUser bob = (MTUser) store.getServer().findUser("bob");
        // Bob's groups are held as group UUIDs, so his set is expected to be exactly the Reviewers
        // UUID.
        assertEquals(java.util.Set.of(groups.get(0).getUUID()), bob.getGroups());
    }

    @Test
    void liteDraftIsSharedFoundWithoutOpenRepositoryAndLeavesTheDashboardWhenArchived() throws Exception {
        Files.createDirectories(dir.resolve("server"));
        Files.writeString(dir.resolve("server/users.properties"), "alice=Alice|A|true\nbob=Bob|B|true\n");
        signIn("alice").close(); // the first user, the administrator, accepts the drafts
        MTServerConnection server = signIn("bob");
        // Bob reaches the lite repository through the server and opens a repository connection for
        // it, rather than using an open repository of his own.
        MTRepository lite = store.getServer().findLiteRepository();
        MTRepositoryConnection c = factory.connectToServerRepository(lite);
        c.open();
        // The draft is made in the lite repository's current workspace, titled in the current
        // language, in state NEW and private.
        MTModel draft = store.getCurrentWorkspace().createModel(new UnknownModelType("process"), UUID.randomUUID().toString());
        draft.setTitle(store.getCurrentLanguage(), "Invoice");
        draft.setWorkflowState(WorkflowState.NEW);
        draft.setPermissions(MTPermissions.getPrivate());
        draft.save();
        c.close();
        // closing the repository gives the store back to the server, as the draft views expect
        assertTrue(store.isRemote());
        // After the close, the draft is still found by ID through the store's model store.
        assertEquals("Invoice", store.getModelStore().findModel(draft.getID()).getTitle());
        server.close();

        signIn("alice");
        // Alice sees the same lite repository by ID, and its NEW draft shows on her dashboard
        // until archiveDraft removes it.
        assertEquals(lite.getID(), store.getServer().findLiteRepository().getID());
        assertEquals(1, store.getServer().findDashboardModels().get(WorkflowState.NEW).size());
        store.getServer().archiveDraft(draft.getID(), "imported");
        assertTrue(store.getServer().findDashboardModels().get(WorkflowState.NEW).isEmpty());
    }

    @Test
    void serverPluginsAreSyncedIntoTheExtFolderWhenARepositoryOpens() throws Exception {
        Path plugins = Files.createDirectories(dir.resolve("server/plugins"));
        // The jar carries only a manifest with bundle headers. Its symbolic name and version give
        // the file name expected in ext, com.example.hello-1.0.0.jar.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.example.hello");
        manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
        new JarOutputStream(Files.newOutputStream(plugins.resolve("hello.jar")), manifest).close();
        // Each of the ext, ext.cache and ext.local folders gets its own directory under the
        // temporary folder, set before any PluginFramework starts.
        for (String folder : List.of("ext", "ext.cache", "ext.local")) {
            System.setProperty("2c8." + folder, Files.createDirectories(dir.resolve(folder)).toString());
        }
        signIn("alice");
        MTRepository repository = store.getServer().createRepository("Processes", false, null);
        // The repository connection is opened first, since the sync is expected when a repository
        // opens.
        factory.connectToServerRepository(repository).open();

        // Starting the framework for this repository ID copies the server's plug-in into ext under
        // its bundle name and version.
        new PluginFramework(store, repository.getID()).start();
        assertTrue(Files.exists(dir.resolve("ext/com.example.hello-1.0.0.jar")));

        // a plug-in the server no longer offers moves to the cache
        Files.delete(plugins.resolve("hello.jar"));
        // A second start, after the server copy is deleted, moves the jar from ext to ext.cache.
        new PluginFramework(store, repository.getID()).start();
        assertFalse(Files.exists(dir.resolve("ext/com.example.hello-1.0.0.jar")));
        assertTrue(Files.exists(dir.resolve("ext.cache/com.example.hello-1.0.0.jar")));
    }

    @Test
    void aJarWithoutAManifestInTheExtFolderIsLeftAsNoPlugin() throws Exception {
        for (String folder : List.of("ext", "ext.cache", "ext.local")) {
            System.setProperty("2c8." + folder, Files.createDirectories(dir.resolve(folder)).toString());
        }
        // This jar has no manifest at all, and it is dropped straight into ext.
        new JarOutputStream(Files.newOutputStream(dir.resolve("ext/notes.jar"))).close();

        // The framework starts with repository ID 0 and no sign-in, and the manifest-less jar is
        // expected to stay where it is.
        new PluginFramework(store, 0).start();
        assertTrue(Files.exists(dir.resolve("ext/notes.jar")));
    }
}
