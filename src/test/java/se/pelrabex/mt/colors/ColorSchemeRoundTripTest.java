/*
 * Checks that a colour scheme exported to a file imports again with its data intact, and that a
 * second import of the same file gets a free title. MTColorScheme and MTServer are built with
 * java.lang.reflect.Proxy and answer only the methods named in their switches; any other call
 * throws UnsupportedOperationException, which fails the test. The server's find searches the
 * shared saved list, and each scheme's save appends to that list, so the second import sees the
 * first.
 */
package se.pelrabex.mt.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTServer;

class ColorSchemeRoundTripTest {

    /** A colour scheme that only keeps its title and data. */
    private static MTColorScheme scheme(List<MTColorScheme> saved) {
        // Each scheme proxy has its own map, so title and data are kept per instance.
        Map<String, Object> fields = new HashMap<>();
        return (MTColorScheme) Proxy.newProxyInstance(MTColorScheme.class.getClassLoader(),
                new Class<?>[] {MTColorScheme.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "setTitle" -> fields.put("title", args[0]);
                    case "getTitle" -> fields.get("title");
                    case "setColorSchemeData" -> fields.put("data", args[0]);
                    case "getColorSchemeData" -> fields.get("data");
                    // The proxy itself is saved, which is what findColorScheme later matches by
                    // title.
                    case "save" -> saved.add((MTColorScheme) proxy);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    private static MTServer server(List<MTColorScheme> saved) {
        return (MTServer) Proxy.newProxyInstance(MTServer.class.getClassLoader(), new Class<?>[] {MTServer.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "createColorScheme" -> scheme(saved);
                    // The title is matched with equals, and null is returned when no saved scheme
                    // has it.
                    case "findColorScheme" -> saved.stream().filter(s -> s.getTitle().equals(args[0])).findAny()
                            .orElse(null);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void exportedSchemeImportsWithItsDataAndAFreeTitle(@TempDir Path dir) throws Exception {
        List<MTColorScheme> saved = new ArrayList<>();
        // The original gets a separate list, so only the imports fill saved.
        MTColorScheme original = scheme(new ArrayList<>());
        original.setTitle("Blue");
        // The data holds a quote-bearing attribute and a newline, and both must survive the file.
        original.setColorSchemeData("<scheme><fill variant=\"PROCESS\" rgb=\"#0000ff\"/>\n</scheme>");
        File file = dir.resolve("blue.colorprofile").toFile();

        ColorSchemeExporter.export(original, file);
        MTServer server = server(saved);
        MTColorScheme first = ColorSchemeImporter.importFile(file, server);
        MTColorScheme second = ColorSchemeImporter.importFile(file, server);

        assertEquals("Blue", first.getTitle());
        assertEquals(original.getColorSchemeData(), first.getColorSchemeData());
        // "Blue" is already saved after the first import, so the second copy is titled "Blue (2)"
        // and both end up saved.
        assertEquals("Blue (2)", second.getTitle());
        assertEquals(2, saved.size());
    }
}
