/*
 * Checks two static helpers. One counts the models a symbol takes part in other than a given one.
 * The other is the multi-add grid, which fits and lays out copies in a dragged rectangle.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTSymbol;

class DuplicateNameTest {

    @Test
    void countsOnlyTheOtherModelsASymbolTakesPartIn() {
        MTSymbol symbol = Fakes.fake(MTSymbol.class,
                Map.of("findParticipatesInModelIDs", (p, a) -> Map.of(1L, true, 2L, false, 3L, true)));
        // Leaving out model 1 leaves models 2 and 3, so the count is 2.
        assertEquals(2, SymbolBubbleEditorForRename.countOtherModels(symbol, 1L));
        // Model 9 is not among the keys, so all three count.
        assertEquals(3, SymbolBubbleEditorForRename.countOtherModels(symbol, 9L));
    }

    @Test
    void multiAddFillsTheDraggedRectangle() {
        // Three cells of 100 with two gaps between them fill this width exactly, so three fit.
        assertEquals(3, MultiAddEditor.fit(100 * 3 + 2 * MultiAddEditor.GAP, 100));
        // A width of 10 is smaller than one cell, yet the result is still one.
        assertEquals(1, MultiAddEditor.fit(10, 100));
        // A 3 by 2 grid in a 400 by 200 rectangle yields six placed rectangles.
        assertEquals(6, MultiAddEditor.layout(new java.awt.Rectangle(0, 0, 400, 200),
                new java.awt.Dimension(100, 60), 3, 2).size());
    }
}
