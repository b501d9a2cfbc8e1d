/*
 * Tests the list of recent publication places, which RecentPublications keeps in one string
 * property of its repository connection. The connection is a dynamic proxy over two in-memory
 * collections, so a second RecentPublications on the same connection rereads what the first one
 * stored, and setting the property tells every registered listener. Upload profiles are proxies
 * too: a web address makes a profile webbable, and a folder makes it browsable.
 */
package galvovan.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.uploadservice.UploadProfile;

class RecentPublicationsTest {

    /**
     * Holds the connection's string properties; JUnit builds a new test instance for each method
     * by default, so each test starts with no properties.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Holds the listeners registered through the connection, which are told of each
     * setStringProperty call.
     */
    private final List<PropertyChangeListener> listeners = new ArrayList<>();

    /** A repository connection that keeps its string properties in a map and tells its listeners. */
    private final MTRepositoryConnection connection = (MTRepositoryConnection) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{MTRepositoryConnection.class}, (proxy, method, args) -> {
                // Only the four methods the tests need are answered; any other call throws, so a
                // test fails if RecentPublications starts using another connection method.
                switch (method.getName()) {
                    case "getStringProperty":
                        return properties.get((String) args[0]);
                    case "setStringProperty":
                        String old = properties.put((String) args[0], (String) args[1]);
                        // Iterating over a copy lets a listener add or remove listeners while it
                        // is being told, without a ConcurrentModificationException.
                        for (PropertyChangeListener l : new ArrayList<>(listeners)) {
                            l.propertyChange(new PropertyChangeEvent(proxy, (String) args[0], old, args[1]));
                        }
                        return null;
                    case "addPropertyChangeListener":
                        // The listener arrives as the second argument and the first is ignored, so
                        // a listener hears every property.
                        listeners.add((PropertyChangeListener) args[1]);
                        return null;
                    case "removePropertyChangeListener":
                        listeners.remove((PropertyChangeListener) args[1]);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /**
     * A null web address gives a profile that is not webbable and returns a null URL, and a null
     * folder does the same on the browsable side. The handler may throw the MalformedURLException
     * of new URL directly, because an InvocationHandler can throw any Throwable.
     */
    private static UploadProfile profile(String title, String web, String folder) {
        return (UploadProfile) Proxy.newProxyInstance(RecentPublicationsTest.class.getClassLoader(),
                new Class<?>[]{UploadProfile.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getTitle" -> title;
                    case "isWebbable" -> web != null;
                    case "getURL" -> web == null ? null : new URL(web);
                    case "isBrowsable" -> folder != null;
                    case "getBrowsableURL" -> folder == null ? null : new URL(folder);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void newestPublicationComesFirstAndIsKeptInTheConnection() {
        RecentPublications recent = new RecentPublications(connection);
        recent.addLocation(profile("Intranet", "https://intra.example/processes/", null));
        recent.addLocation(profile("Share", null, "file:/srv/share/processes/"));

        // A fresh instance has only the stored property to go on, so the asserts check what was
        // persisted and not the first instance's memory.
        RecentPublications reread = new RecentPublications(connection);
        List<RecentPublications.PublicationLocation> locations = reread.getLocations();
        assertEquals(2, locations.size());
        // Share was added last, so it comes first; it has only a folder, so it has a file URL and
        // no browser URL.
        assertEquals("Share", locations.get(0).getTitle());
        assertNull(locations.get(0).getBrowserURL());
        assertEquals("file:/srv/share/processes/", locations.get(0).getFileURL().toString());
        assertEquals("https://intra.example/processes/", locations.get(1).getBrowserURL().toString());
        assertTrue(properties.get(RecentPublications.PROPERTY).contains("Intranet"));
    }

    @Test
    void publishingAgainToAPlaceMovesItToTheTop() {
        RecentPublications recent = new RecentPublications(connection);
        recent.addLocation(profile("A", "https://a.example/", null));
        recent.addLocation(profile("B", "https://b.example/", null));
        // The second publication to A moves it ahead of B without adding a duplicate: the adds A,
        // B, A give the list A, B.
        recent.addLocation(profile("A", "https://a.example/", null));

        List<RecentPublications.PublicationLocation> locations = recent.getLocations();
        assertEquals(List.of("A", "B"), locations.stream().map(RecentPublications.PublicationLocation::getTitle).toList());
    }

    @Test
    void aPlaceThatCannotBeOpenedIsNotKept() {
        RecentPublications recent = new RecentPublications(connection);
        recent.addLocation(profile("Nowhere", null, null));
        assertTrue(recent.getLocations().isEmpty());
        // The property is never written, not even as an empty list.
        assertNull(properties.get(RecentPublications.PROPERTY));
    }

    @Test
    void theListIsLimited() {
        RecentPublications recent = new RecentPublications(connection);
        for (int i = 0; i < RecentPublications.MAX_LOCATIONS + 5; i++) {
            recent.addLocation(profile("P" + i, "https://p" + i + ".example/", null));
        }
        // The list is read back through a new instance, so the limit holds in what is stored:
        // MAX_LOCATIONS + 5 additions leave MAX_LOCATIONS entries.
        assertEquals(RecentPublications.MAX_LOCATIONS, new RecentPublications(connection).getLocations().size());
    }

    @Test
    void anOpenListFollowsPublicationsMadeElsewhereUntilDisposed() {
        RecentPublications shown = new RecentPublications(connection);
        // The instance named shown was built before this add, so it can see the add only through
        // the connection's listener.
        new RecentPublications(connection).addLocation(profile("A", "https://a.example/", null));
        assertEquals(1, shown.getLocations().size());

        shown.dispose();
        new RecentPublications(connection).addLocation(profile("B", "https://b.example/", null));
        // After dispose, shown no longer listens, so the add of B leaves it with one entry.
        assertEquals(1, shown.getLocations().size());
    }
}
