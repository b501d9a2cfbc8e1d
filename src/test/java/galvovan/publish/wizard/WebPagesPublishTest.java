package galvovan.publish.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.TestProgram;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * The web pages profiles and publication the publish wizard runs, with the extension framework started as the
 * program starts it: the profile jobs through the registered service and the repository's profile locator,
 * and a publication of two models through a folder upload profile.
 */
class WebPagesPublishTest {

    @TempDir
    static Path home;

    private static MTStore store;
    private static MTRepositoryConnection connection;
    private static PublishService service;

    @BeforeAll
    static void openRepository() throws Exception {
        store = TestProgram.start(home);
        connection = TestProgram.open("Web");
        service = ExtensionFramework.getServices(PublishService.class).stream()
                .filter(s -> "2conciliate_pages_profile".equals(s.getProfileType())).findFirst().orElseThrow();
    }

    @AfterAll
    static void closeRepository() {
        connection.close();
        TestProgram.stop();
    }

    private static List<String> storedTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (PublishProfile profile : ExtensionFramework.getService(PublishProfileLocatorService.class).findProfiles()) {
            titles.add(profile.getTitle() + "/" + profile.getDescription());
        }
        return titles;
    }

    /** Create, save, copy, export and import, as the profiles panel's workers run them. */
    @Test
    void aProfileIsCreatedCopiedExportedAndImportedInTheRepository() throws Exception {
        MutablePublishProfile created = service.createProfile("New profile");
        created.setTitle("Intranet");
        created.setDescription("Our processes");
        created.save();

        MutablePublishProfile copy = service.createProfile("Copy of Intranet");
        copy.setProfileData(created.getProfileData());
        copy.setTitle("Copy of Intranet");
        copy.setDescription(created.getDescription());
        copy.save();

        File exported = home.resolve("intranet.publishx").toFile();
        service.exportProfile(created, exported);
        created.remove();
        assertTrue(service.isImportCompatible(exported));
        ((MutablePublishProfile) service.importProfile(exported)).save();

        assertEquals(List.of("Copy of Intranet/Our processes", "Intranet/Our processes"), storedTitles());
    }

    @Test
    void twoModelsArePublishedToAFolderWithTheirPictures() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (String title : List.of("Order handling", "Invoicing")) {
            MTCompleteModel model = store.getCurrentWorkspace().createModel(new UnknownModelType("PROCESS_MODEL"),
                    UUID.randomUUID().toString());
            model.setTitle(store.getCurrentLanguage(), title);
            model.save();
            ids.add(model.getID());
        }
        FileCopyUploadProfile upload = (FileCopyUploadProfile) new FileCopyUploadService().createProfile("Share", null);
        upload.setFolder(home.resolve("site").toFile());
        List<String> calls = new ArrayList<>();
        ProgressCallback progress = (ProgressCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProgressCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                });

        service.publish(service.createProfile("Intranet"), upload, progress, new HashMap<>(), false, new HashMap<>());

        String index = Files.readString(home.resolve("site/index.html"));
        for (long id : ids) {
            assertTrue(index.contains("href=\"pages/model-" + id + ".html\""), index);
            assertTrue(Files.readString(home.resolve("site/pages/model-" + id + ".html")).contains("model-" + id + ".png"));
            assertTrue(Files.size(home.resolve("site/pages/model-" + id + ".png")) > 0);
        }
        assertTrue(index.contains("Order handling") && index.contains("Invoicing"), index);
        assertTrue(upload.isWebbable());
        assertTrue(calls.contains("stepProgress"), calls::toString);
        assertEquals("finished", calls.get(calls.size() - 1));
    }
}
