/*
 * Describes a vertex of unknown kind as six separate black line segments over its bounds: the four
 * sides of the rectangle and its two diagonals. getShapeCount reports six, and getShape answers
 * style indices 0 to 5 with one segment each. Paint and a one-pixel stroke are the same for every
 * style. No text, shadow, border or fill image is offered.
 */
package se.pelrabex.extender;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Drawable definition of unknown vertices: a rectangle with both diagonals
 * crossed, identified by a "vertex_" prefixed id.
 */
public class UnknownVertexDrawable implements Drawable {

    /**
     * Raw id as passed to the constructor; getId exposes it only with the "vertex_" prefix.
     */
    private String id;

    public UnknownVertexDrawable(String id) {
        this.id = id;
    }

    /**
     * Black for both FILL and STROKE whatever the style or bounds; any other paint mode yields
     * null.
     */
    @Override
    public Paint getPaint(PaintMode paintMode, int style, Rectangle bounds) {
        switch (paintMode) {
        case FILL:
        case STROKE:
            return Color.BLACK;
        default:
            return null;
        }
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int style) {
        return false;
    }

    /**
     * Prefixes the stored id, so an id of "42" gives "vertex_42", and a null id gives
     * "vertex_null" through string concatenation.
     */
    @Override
    public String getId() {
        return "vertex_" + id;
    }

    @Override
    public BufferedImage getFillImage(int style, MTLanguage lang) {
        return null;
    }

    /**
     * The outline is the given bounds object itself, not a copy.
     */
    @Override
    public Shape getOutline(Rectangle bounds) {
        return bounds;
    }

    /**
     * Styles 0 to 3 are the top, bottom, left and right sides, and 4 and 5 the two diagonals. For
     * x=10, y=20, width=30, height=40, style 4 runs from (10,20) to (40,60) and style 5 from
     * (10,60) to (40,20). Any other style gives null.
     */
    @Override
    public Shape getShape(int style, Rectangle bounds) {
        switch (style) {
        case 0:
            return new Line2D.Double(bounds.x, bounds.y, bounds.x
                    + bounds.width, bounds.y);
        case 1:
            return new Line2D.Double(bounds.x, bounds.y + bounds.height,
                    bounds.x + bounds.width, bounds.y + bounds.height);
        case 2:
            return new Line2D.Double(bounds.x, bounds.y, bounds.x, bounds.y
                    + bounds.height);
        case 3:
            return new Line2D.Double(bounds.x + bounds.width, bounds.y, bounds.x
                    + bounds.width, bounds.y + bounds.height);
        case 4:
            return new Line2D.Double(bounds.x, bounds.y, bounds.x + bounds.width,
                    bounds.y + bounds.height);
        case 5:
            return new Line2D.Double(bounds.x, bounds.y + bounds.height,
                    bounds.x + bounds.width, bounds.y);
        default:
            return null;
        }
    }

    /**
     * Fixed at six, matching the styles getShape handles, whatever the bounds.
     */
    @Override
    public int getShapeCount(Rectangle bounds) {
        return 6;
    }

    /**
     * A new one-pixel stroke on each call, the same for every style.
     */
    @Override
    public Stroke getStroke(int style) {
        return new BasicStroke(1.0f);
    }

    public String getText(int style, MTLanguage lang) {
        return null;
    }

    public Font getTextFont(int style) {
        return null;
    }

    public boolean hasShadow() {
        return false;
    }

    public boolean hasText(int style) {
        return false;
    }

    @Override
    public boolean isBorder(int style) {
        return false;
    }

    public boolean isFillImage(int style) {
        return false;
    }

    public TextDirection getTextDirection(int style) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public TextHorizontalAlign getTextHorizontalAlign(int style) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public TextVerticalAlign getTextVerticalAlign(int style) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
