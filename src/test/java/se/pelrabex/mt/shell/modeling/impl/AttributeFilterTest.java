/*
 * Tests that an AttributeFilter, given a process model type, a handler over a fake store and three
 * attribute types, works out which attribute columns a symbol type has by default and tracks which
 * of them are hidden. The store, repository and attribute types are all Fakes proxies. A counting
 * listener shows which calls report a change.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

class AttributeFilterTest {

    /**
     * Each fake attribute type answers its UUID and its title with the same string, so one word
     * names it in both roles.
     */
    private static MTAttributeType attribute(String uuid) {
        return Fakes.fake(MTAttributeType.class, Map.of("getUUID", (p, a) -> uuid, "getTitle", (p, a) -> uuid));
    }

    @Test
    void hidesAndShowsTheNaturalColumnsOfASymbolType() {
        MTAttributeType cost = attribute("cost");
        MTAttributeType owner = attribute("owner");
        MTAttributeType other = attribute("other");
        SymbolType activity = Fakes.fake(SymbolType.class, Map.of("getID", (p, a) -> "ACTIVITY"));
        ModelType process = Fakes.fake(ModelType.class, Map.of("getID", (p, a) -> "PROCESS"));
        MTRepository repository = Fakes.fake(MTRepository.class,
                Map.of("findAttributeTypes", (p, a) -> a != null && a[0] == activity ? List.of(cost, owner) : List.of()));
        // With an empty map every method of the symbol store gives its default: false, zero or
        // null.
        MTSymbolStore symbols = Fakes.fake(MTSymbolStore.class, Map.of());
        MTStore store = Fakes.fake(MTStore.class, Map.of(
                "getCurrentRepository", (p, a) -> repository,
                "getSymbolStore", (p, a) -> symbols));

        AttributeFilter filter = new AttributeFilter(process, new AttributeEventHandler(store), List.of(cost, owner, other));
        List<String> events = new ArrayList<>();
        filter.addFilterListener(() -> events.add("changed"));

        // The full list comes back as passed in, including other, which no symbol type uses.
        assertEquals(List.of(cost, owner, other), filter.getAllAttributeTypes());
        assertEquals(List.of(cost, owner), filter.getNaturalConnections(activity));
        // The repository answers the process model type with an empty list, so it has no natural
        // columns.
        assertTrue(filter.getNaturalConnections(process).isEmpty(), "models carry no attributes");

        // Hiding cost leaves only owner from the natural pair of cost and owner.
        filter.addFilter(activity, cost);
        assertEquals(List.of(owner), filter.getConnections(activity));
        filter.addFilter(activity, cost);
        // A second hide of cost fires no listener, so the count stays at one.
        assertEquals(1, events.size(), "hiding a hidden column changes nothing");

        filter.removeFilter(activity, cost);
        // Showing cost again puts it back before owner, in its natural order rather than at the
        // end, and counts as the second change.
        assertEquals(List.of(cost, owner), filter.getConnections(activity));
        assertEquals(2, events.size());
    }
}
