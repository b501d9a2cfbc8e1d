package galvovan.publish.excel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Orders the vertices of a model along its flow, so that tables such as the
 * RACI matrix list the activities in the order they are performed.
 * <p>
 * A vertex comes after every vertex that flows into it. Among vertices that
 * are free to come next, the one placed first on the canvas (left to right,
 * then top to bottom) wins. A loop in the flow is entered at its vertex placed
 * first. Vertices outside every flow follow in canvas order, where they fit.
 */
public final class PublishSorter {

    /** Edge type IDs that carry the order of a flow. */
    private static final Set<String> FLOW_TYPES = Set.of(
            "FLOW", "SECONDARY_FLOW", "VERIFICATION_FLOW", "IS_FOLLOWED_BY");

    private static final Comparator<MTCompleteVertex> CANVAS_ORDER = Comparator
            .comparingInt((MTCompleteVertex v) -> bounds(v).x)
            .thenComparingInt(v -> bounds(v).y);

    private PublishSorter() {
    }

    /**
     * @param model a loaded model
     * @return all vertices of the model, each once, in flow order
     */
    public static List<MTCompleteVertex> sortFlowOrder(MTCompleteModel model) {
        List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
        Map<MTCompleteVertex, Set<MTCompleteVertex>> successors = new HashMap<>();
        Map<MTCompleteVertex, Integer> waitingFor = new HashMap<>();
        for (MTCompleteVertex v : vertices) {
            successors.put(v, new LinkedHashSet<>());
            waitingFor.put(v, 0);
        }
        for (MTCompleteEdge edge : model.getEdges()) {
            MTCompleteVertex from = edge.getFrom();
            MTCompleteVertex to = edge.getTo();
            // Each distinct flow edge counts once, because add is false for a duplicate. A
            // self-loop is skipped, since its vertex could never become ready. Edges touching
            // vertices outside the model's vertex list are ignored.
            if (isFlow(edge) && from != to && successors.containsKey(from) && successors.containsKey(to)
                    && successors.get(from).add(to)) {
                waitingFor.merge(to, 1, Integer::sum);
            }
        }

        // The loop-entry scan relies on this order to pick the vertex placed first.
        vertices.sort(CANVAS_ORDER);
        PriorityQueue<MTCompleteVertex> ready = new PriorityQueue<>(CANVAS_ORDER);
        for (MTCompleteVertex v : vertices) {
            if (waitingFor.get(v) == 0) {
                ready.add(v);
            }
        }

        Set<MTCompleteVertex> sorted = new LinkedHashSet<>();
        while (sorted.size() < vertices.size()) {
            // When ready is empty, every remaining vertex waits on another remaining one. Some
            // loop is then entered by nothing left, so an entry is always found and poll never
            // returns null.
            if (ready.isEmpty()) {
                // only loops are left: enter one that nothing left flows into, at its vertex placed first
                for (MTCompleteVertex v : vertices) {
                    if (sorted.contains(v)) {
                        continue;
                    }
                    Set<MTCompleteVertex> fromV = reach(v, successors, sorted);
                    boolean entry = true;
                    for (MTCompleteVertex u : vertices) {
                        // A vertex on the same loop as v reaches v but is also in fromV, so only a
                        // flow entering from outside the loop rejects v.
                        if (!sorted.contains(u) && !fromV.contains(u) && reach(u, successors, sorted).contains(v)) {
                            entry = false;
                            break;
                        }
                    }
                    if (entry) {
                        ready.add(v);
                        break;
                    }
                }
            }
            MTCompleteVertex next = ready.poll();
            if (!sorted.add(next)) {
                continue;
            }
            for (MTCompleteVertex succ : successors.get(next)) {
                if (!sorted.contains(succ) && waitingFor.merge(succ, -1, Integer::sum) == 0) {
                    ready.add(succ);
                }
            }
        }
        return new ArrayList<>(sorted);
    }

    /**
     * Returns start and every unsorted vertex reachable from it. Sorted vertices are neither
     * entered nor followed.
     */
    private static Set<MTCompleteVertex> reach(MTCompleteVertex start,
            Map<MTCompleteVertex, Set<MTCompleteVertex>> successors, Set<MTCompleteVertex> sorted) {
        Set<MTCompleteVertex> seen = new HashSet<>();
        List<MTCompleteVertex> todo = new ArrayList<>();
        todo.add(start);
        while (!todo.isEmpty()) {
            MTCompleteVertex v = todo.remove(todo.size() - 1);
            if (seen.add(v)) {
                for (MTCompleteVertex succ : successors.get(v)) {
                    if (!sorted.contains(succ)) {
                        todo.add(succ);
                    }
                }
            }
        }
        return seen;
    }

    private static boolean isFlow(MTCompleteEdge edge) {
        // The null check comes first because a Set.of set throws NullPointerException on
        // contains(null).
        return edge.getTypeID() != null && FLOW_TYPES.contains(edge.getTypeID());
    }

    private static Rectangle bounds(MTCompleteVertex v) {
        Rectangle r = v.getBounds();
        // A vertex without bounds sorts as if placed at 0,0.
        return r != null ? r : new Rectangle();
    }
}
