/*
 * Draws the line of an edge type for the renderer. The constructor decides once from the
 * identifier whether the stroke is dashed. The shape is a single diagonal across the given bounds,
 * and it is reported as a border, stroked in dark grey and never filled. It carries no text, image
 * or shadow of its own.
 */
package se.pelrabex.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The line of an edge type: its stroke (solid, or dashed for associations and information flows) and colour.
 * The renderer draws it along the edge's control points with an arrow head and the label.
 */
public class LineDrawable implements Drawable {

    private final String id;
    private final boolean dashed;

    /**
     * @param id the identifier, the edge type's
     */
    public LineDrawable(String id) {
        this.id = id;
        // Lowercasing with the root locale keeps the match independent of the user's locale;
        // "InformationFlow", for example, becomes "informationflow", contains "information" and so
        // is dashed.
        String name = id.toLowerCase(Locale.ROOT);
        this.dashed = name.contains("association") || name.contains("information") || name.contains("dashed");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        // Returning null for the fill mode leaves the line unfilled; stroke and text paints are
        // dark grey.
        return paintMode == PaintMode.FILL ? null : Color.DARK_GRAY;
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
        // The line runs from the top-left to the bottom-right corner of the bounds, so the caller
        // sets the bounds' corners to the line's end points; bounds of width 0 give a vertical
        // line.
        return new Line2D.Double(b.x, b.y, b.x + b.width, b.y + b.height);
    }

    @Override
    public boolean isBorder(int index) {
        // Marking the only shape as a border makes it the stroked part of the drawable.
        return true;
    }

    @Override
    public Stroke getStroke(int index) {
        // The dashed stroke draws 6 units and skips 4, starting with no phase offset; both strokes
        // are 1.2 units wide.
        return dashed
                ? new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {6f, 4f}, 0f)
                : new BasicStroke(1.2f);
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
        return false;
    }
}
