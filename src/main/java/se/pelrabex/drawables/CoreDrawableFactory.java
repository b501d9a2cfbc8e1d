/*
 * Supplies a Drawable for every non-null symbol variant and edge type. Variants of an
 * UnknownSymbolType get an unknown-vertex drawable; any other variant gets an OutlineDrawable
 * whose shape comes from OutlineDrawable.outlineFor and whose fill colour is chosen from that
 * shape. Edge types become LineDrawables keyed by their identifier.
 */
package se.pelrabex.drawables;

import java.awt.Color;

import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extender.UnknownVertexDrawable;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The core drawables: every symbol variant as its type's outline, every edge type as a line; a symbol whose
 * type the configuration lacks as an unknown vertex.
 */
public class CoreDrawableFactory implements DrawableFactory {

    @Override
    public String getIdentifier() {
        return "core-drawable-factory";
    }

    @Override
    public boolean supportsSymbolVariant(SymbolVariant variant) {
        // Accepting any non-null variant matters because createDrawable dereferences the variant
        // without a null check.
        return variant != null;
    }

    @Override
    public Drawable createDrawable(SymbolVariant variant) {
        // Checked first because an unknown type has no meaningful name to derive an outline from;
        // the placeholder keeps the variant's identifier.
        if (variant.getType() instanceof UnknownSymbolType) {
            return new UnknownVertexDrawable(variant.getID());
        }
        // A variant without a type falls back to an empty type name, so its outline is picked from
        // the variant identifier alone.
        String typeID = variant.getType() == null ? "" : variant.getType().getID();
        OutlineDrawable.Outline outline = OutlineDrawable.outlineFor(typeID, variant.getID());
        // Each of the three special outlines gets its own fill; rectangles and text-only symbols
        // share the default fill.
        Color fill = switch (outline) {
            case ELLIPSE -> new Color(0xfd, 0xe9, 0xd9);
            case DIAMOND -> new Color(0xff, 0xf2, 0xcc);
            case ROUNDED_RECTANGLE -> new Color(0xde, 0xeb, 0xf7);
            default -> new Color(0xf2, 0xf2, 0xf2);
        };
        return new OutlineDrawable(variant.getID(), outline, fill);
    }

    @Override
    public boolean supportsEdgeType(EdgeType edgeType) {
        return edgeType != null;
    }

    @Override
    public Drawable createDrawable(EdgeType edgeType) {
        return new LineDrawable(edgeType.getID());
    }
}
