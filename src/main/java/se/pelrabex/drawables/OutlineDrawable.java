/*
 * Draws a symbol variant as one shape that fills its bounds. The outlineFor method picks that
 * shape by matching keywords in the type and variant names, and the rest of the Drawable methods
 * derive paints, stroke and shadow from the chosen outline. The NONE outline keeps a rectangular
 * shape for hit testing and layout but paints no fill, stroke or shadow, only text colour. Text
 * itself is never supplied here.
 */
package se.pelrabex.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * A symbol drawn as its type's outline, filled and stroked: a rectangle, a rounded rectangle, an ellipse or a
 * diamond. The title is drawn by the renderer at the label bounds.
 */
public class OutlineDrawable implements Drawable {

    /** The outlines a symbol can have. */
    public enum Outline {
        RECTANGLE,
        ROUNDED_RECTANGLE,
        ELLIPSE,
        DIAMOND,
        /**
         * Used for text-like symbols: the shape stays rectangular but nothing except text is
         * painted.
         */
        NONE
    }

    private final String id;
    private final Outline outline;
    private final Color fill;

    /**
     * @param id the identifier, the symbol variant's
     * @param outline the outline
     * @param fill the fill colour
     */
    public OutlineDrawable(String id, Outline outline, Color fill) {
        this.id = id;
        this.outline = outline;
        this.fill = fill;
    }

    /** Picks the outline from the names of the symbol type and variant. */
    public static Outline outlineFor(String typeID, String variantID) {
        // Type and variant names are joined with a space and lowercased with the root locale, so a
        // keyword found in either name counts.
        String name = (typeID + " " + variantID).toLowerCase(Locale.ROOT);
        // Order decides overlaps: the diamond keywords are tested first, then the ellipse, then
        // the rounded rectangle, so "start task" becomes an ELLIPSE and "decision event" a
        // DIAMOND. Matches are plain substrings, so any name containing "end" also counts as an
        // ellipse.
        if (name.contains("gateway") || name.contains("decision") || name.contains("condition")) {
            return Outline.DIAMOND;
        } else if (name.contains("event") || name.contains("start") || name.contains("end")) {
            return Outline.ELLIPSE;
        } else if (name.contains("process") || name.contains("activity") || name.contains("task")
                || name.contains("function") || name.contains("round")) {
            return Outline.ROUNDED_RECTANGLE;
        } else if (name.contains("text")) {
            return Outline.NONE;
        }
        // Names matching none of the keywords, including an empty type name joined to an empty
        // variant name, fall back to a plain rectangle.
        return Outline.RECTANGLE;
    }

    /** Returns the outline of the drawable. */
    public Outline getOutlineKind() {
        return outline;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        // Only the fill paint may be transformed along with the shape; stroke and text paints stay
        // as they are.
        return paintMode == PaintMode.FILL;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        // For NONE only the text paint is set; the null fill and stroke tell the renderer to paint
        // neither.
        if (outline == Outline.NONE) {
            return paintMode == PaintMode.TEXT ? Color.BLACK : null;
        }
        // The switch has no default, so every PaintMode constant must be covered here or the
        // expression no longer compiles.
        return switch (paintMode) {
            case FILL -> fill;
            case STROKE -> Color.DARK_GRAY;
            case TEXT -> Color.BLACK;
        };
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 1;
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return getShape(0, bounds);
    }

    @Override
    public Shape getShape(int index, Rectangle b) {
        return switch (outline) {
            // NONE shares the rectangle so the symbol still has an area; a copy of the bounds is
            // returned, leaving the caller's Rectangle unchanged.
            case RECTANGLE, NONE -> new Rectangle(b);
            // The corner arc is at most 20 and at most a third of each side, so a 30 by 90 box
            // gets arcs of 10 and 20.
            case ROUNDED_RECTANGLE -> new RoundRectangle2D.Double(b.x, b.y, b.width, b.height,
                    Math.min(20, b.width / 3.0), Math.min(20, b.height / 3.0));
            case ELLIPSE -> new Ellipse2D.Double(b.x, b.y, b.width, b.height);
            // The four points are the midpoints of the top, right, bottom and left edges, in that
            // order; integer division means an odd width puts the top point half a unit left of
            // the true centre.
            case DIAMOND -> new Polygon(new int[] {b.x + b.width / 2, b.x + b.width, b.x + b.width / 2, b.x},
                    new int[] {b.y, b.y + b.height / 2, b.y + b.height, b.y + b.height / 2}, 4);
        };
    }

    @Override
    public boolean isBorder(int index) {
        return false;
    }

    @Override
    public Stroke getStroke(int index) {
        // NONE has no stroke, in line with its null stroke paint.
        return outline == Outline.NONE ? null : new BasicStroke(1.2f);
    }

    @Override
    public boolean isFillImage(int index) {
        return false;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return null;
    }

    @Override
    public boolean hasText(int index) {
        return false;
    }

    @Override
    public String getText(int index, MTLanguage lang) {
        return null;
    }

    @Override
    public Font getTextFont(int index) {
        return null;
    }

    @Override
    public TextDirection getTextDirection(int index) {
        return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }

    @Override
    public boolean hasShadow() {
        // Only symbols that draw an outline cast a shadow.
        return outline != Outline.NONE;
    }
}
