/*
 * Checks OutlineDrawable's shape choice: outlineFor maps a symbol type and variant pair to an
 * Outline, and getOutline turns an Outline into a Shape for a given bounding rectangle.
 */
package se.pelrabex.drawables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Shape;

import org.junit.jupiter.api.Test;

class CoreDrawableFactoryTest {

    @Test
    void outlinesFollowTheSymbolType() {
        assertEquals(OutlineDrawable.Outline.DIAMOND, OutlineDrawable.outlineFor("GATEWAY", "gateway"));
        assertEquals(OutlineDrawable.Outline.ELLIPSE, OutlineDrawable.outlineFor("EVENT", "start-event"));
        assertEquals(OutlineDrawable.Outline.ROUNDED_RECTANGLE, OutlineDrawable.outlineFor("ACTIVITY", "activity"));
        assertEquals(OutlineDrawable.Outline.RECTANGLE, OutlineDrawable.outlineFor("ROLE", "role"));
    }

    @Test
    void diamondOutlineLeavesTheCornersOut() {
        // The point (5,5) lies inside the 100 by 100 bounds, so its absence from the shape shows
        // the diamond is not simply the bounding rectangle.
        Shape diamond = new OutlineDrawable("g", OutlineDrawable.Outline.DIAMOND, null)
                .getOutline(new Rectangle(0, 0, 100, 100));
        assertTrue(diamond.contains(50, 50));
        assertFalse(diamond.contains(5, 5));
    }
}
