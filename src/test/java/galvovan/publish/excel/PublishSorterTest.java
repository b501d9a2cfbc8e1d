/*
 * Tests PublishSorter.sortFlowOrder on models built from proxies, where a vertex has only a title
 * and bounds and an edge has only a source, a target and a type ID. A vertex comes after every
 * vertex with a FLOW edge into it. The expected lists also show that vertices free at the same
 * time are taken by their placement, and that a loop is entered at its leftmost vertex.
 */
package galvovan.publish.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

class PublishSorterTest {

    /**
     * Every vertex and edge a test makes goes into these lists, and model() hands out the same
     * lists.
     */
    private final List<MTCompleteVertex> vertices = new ArrayList<>();
    private final List<MTCompleteEdge> edges = new ArrayList<>();

    @Test
    void followsTheFlowRatherThanThePlacement() {
        MTCompleteVertex end = vertex("end", 0, 0);
        MTCompleteVertex start = vertex("start", 300, 0);
        MTCompleteVertex middle = vertex("middle", 100, 200);
        edge(start, middle, "FLOW");
        edge(middle, end, "FLOW");

        // The vertex end is leftmost and start is rightmost, yet the FLOW edges alone fix the
        // order start, middle, end.
        assertEquals(List.of("start", "middle", "end"), titles(PublishSorter.sortFlowOrder(model())));
    }

    @Test
    void aJoinComesAfterBothBranchesAndOtherRelationsDoNotCount() {
        MTCompleteVertex start = vertex("start", 0, 0);
        MTCompleteVertex lower = vertex("lower", 100, 100);
        MTCompleteVertex upper = vertex("upper", 100, 0);
        MTCompleteVertex join = vertex("join", 50, 50);
        MTCompleteVertex role = vertex("role", 10, 300);
        edge(start, upper, "FLOW");
        edge(start, lower, "FLOW");
        edge(upper, join, "FLOW");
        edge(lower, join, "FLOW");
        edge(start, role, "RACI_RESPONSIBLE");

        // Once start is out, role, upper and lower are all free. They come by x (10, 100, 100) and
        // then by y (upper at 0 before lower at 100), and join waits for both branches.
        assertEquals(List.of("start", "role", "upper", "lower", "join"),
                titles(PublishSorter.sortFlowOrder(model())));
    }

    @Test
    void aLoopIsEnteredAtItsFirstPlacedVertex() {
        MTCompleteVertex a = vertex("a", 200, 0);
        MTCompleteVertex b = vertex("b", 0, 0);
        MTCompleteVertex c = vertex("c", 100, 0);
        edge(a, b, "FLOW");
        edge(b, c, "FLOW");
        edge(c, a, "FLOW");

        // Every vertex has a FLOW predecessor, so none is free at the start; b, at x 0, is where
        // the sort enters the loop, which gives b, c, a.
        assertEquals(List.of("b", "c", "a"), titles(PublishSorter.sortFlowOrder(model())));
    }

    @Test
    void aVertexAfterALoopWaitsForTheLoop() {
        MTCompleteVertex after = vertex("after", 0, 0);
        MTCompleteVertex a = vertex("a", 100, 0);
        MTCompleteVertex b = vertex("b", 200, 0);
        edge(a, b, "FLOW");
        edge(b, a, "FLOW");
        edge(b, after, "FLOW");

        // The vertex after is leftmost but has b as a predecessor, so it follows the whole a, b
        // loop, which is entered at a, its leftmost vertex.
        assertEquals(List.of("a", "b", "after"), titles(PublishSorter.sortFlowOrder(model())));
    }

    private static List<String> titles(List<MTCompleteVertex> sorted) {
        return sorted.stream().map(MTCompleteVertex::getTitle).toList();
    }

    private MTCompleteVertex vertex(String title, int x, int y) {
        MTCompleteVertex v = proxy(MTCompleteVertex.class,
                Map.of("getTitle", title, "getBounds", new Rectangle(x, y, 50, 30)));
        vertices.add(v);
        return v;
    }

    private void edge(MTCompleteVertex from, MTCompleteVertex to, String type) {
        edges.add(proxy(MTCompleteEdge.class, Map.of("getFrom", from, "getTo", to, "getTypeID", type)));
    }

    private MTCompleteModel model() {
        return proxy(MTCompleteModel.class, Map.of("getVertices", vertices, "getEdges", edges));
    }

    /** An object answering the named methods with the given values, equal only to itself. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Identity-based equals and hashCode make two proxies equal only when they are the same
        // object. toString gives the title for failure messages, and any other method answers from
        // the map, or with null when its name is not a key.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) ->
                switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> String.valueOf(answers.get("getTitle"));
                    default -> answers.get(method.getName());
                });
    }
}
