/*
 * Checks that vertices copied through the handler come back from its clipboard contents as the
 * same objects, that their titles reach the system clipboard as text, and that plain text placed
 * there by another program leaves nothing to paste. The test runs only with a display, because it
 * uses the real system clipboard.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

class ModelingClipboardHandlerTest {

    /**
     * Builds a vertex as a dynamic proxy that answers only getTitle, identity equality and an
     * identity hash; every other call returns null.
     */
    private static MTCompleteVertex vertex(String title) {
        return (MTCompleteVertex) Proxy.newProxyInstance(MTCompleteVertex.class.getClassLoader(),
                new Class<?>[]{MTCompleteVertex.class}, (p, m, a) -> switch (m.getName()) {
                    case "getTitle" -> title;
                    case "equals" -> p == a[0];
                    case "hashCode" -> System.identityHashCode(p);
                    default -> null;
                });
    }

    @Test
    void copiedVerticesComeBackForPastingAndTheirTitlesAsText() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a system clipboard");
        ModelingClipboardHandler handler = new ModelingClipboardHandler(null);
        MTCompleteVertex a = vertex("Order");
        MTCompleteVertex b = vertex("Ship");

        handler.setClipboardContents(1, ClipboardImageFormat.TEXT, List.of(a, b), List.<MTCompleteEdge>of());

        assertTrue(handler.canPaste());
        // The vertices are expected back in copy order and as the very same proxies, since their
        // equality is by identity.
        assertEquals(List.of(a, b), handler.getClipboardContents().getFirst());
        // Titles are joined by a single newline with none at the end, so "Order" and "Ship" give
        // "Order\nShip".
        assertEquals("Order\nShip",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // Putting a plain string on the system clipboard, as another program would, must make
        // canPaste false and leave the first list of the contents empty.
        StringSelection text = new StringSelection("plain");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
        assertTrue(!handler.canPaste() && handler.getClipboardContents().getFirst().isEmpty(),
                "other programs' text is nothing to paste");
    }
}
