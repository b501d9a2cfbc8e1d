/*
 * Paints a preview of either a symbol variant or an edge type inside a fixed 120×60 box centred on
 * a white background. update selects which one to show, clears the other, and repaints. For
 * variants, fill, border colour and border stroke come from the field-drawables editor while its
 * decorator is active, and otherwise from the colour scheme. The shape comes from the first
 * DrawableFactory that supports the variant, with a plain rectangle as fallback. Edges are drawn
 * as a horizontal arrow using the scheme's line colour and stroke.
 */
package se.pelrabex.mt.colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import javax.swing.JComponent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.fielddrawables.FieldDrawablesEditor;

/**
 * Draws a symbol variant or an edge type the way the colour scheme being
 * edited paints it, or the way the active field decorator does.
 */
public class ColorTransformerPreview extends JComponent {

    private final MTColorScheme colorScheme;
    private final FieldDrawablesEditor fieldDrawablesEditor;
    private SymbolVariant variant;
    private EdgeType edgeType;

    public ColorTransformerPreview(MTColorScheme colorScheme, FieldDrawablesEditor fieldDrawablesEditor) {
        this.colorScheme = colorScheme;
        this.fieldDrawablesEditor = fieldDrawablesEditor;
        // At the preferred 200×120 size the preview box lands at (40,30) with size 120×60.
        setPreferredSize(new Dimension(200, 120));
    }

    public void update(SymbolVariant variant) {
        this.variant = variant;
        this.edgeType = null;
        repaint();
    }

    public void update(EdgeType edgeType) {
        this.edgeType = edgeType;
        this.variant = null;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the hint, colour and stroke changes below do not leak into the
        // graphics Swing passes in; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        // Centres a 120×60 box on the component; with neither a variant nor an edge type set, only
        // the white background is drawn.
        Rectangle bounds = new Rectangle(getWidth() / 2 - 60, getHeight() / 2 - 30, 120, 60);
        if (variant != null) {
            paintVariant(g2, bounds);
        } else if (edgeType != null) {
            paintEdge(g2, bounds);
        }
        g2.dispose();
    }

    /**
     * A null editor means the scheme alone decides the look.
     */
    private boolean decoratorActive() {
        return fieldDrawablesEditor != null && fieldDrawablesEditor.isDecoratorActive();
    }

    private void paintVariant(Graphics2D g2, Rectangle bounds) {
        // A null fill leaves the drawable's own colours, or light grey, untouched. While the
        // decorator is active its fill wins even when it is null.
        MTColorTransformer fill = decoratorActive() ? fieldDrawablesEditor.getFill()
                : colorScheme.isDefaultTransformer(variant) ? null : colorScheme.getTransformer(variant);
        Color borderColor = decoratorActive() ? fieldDrawablesEditor.getStrokeColor() : colorScheme.getBorderColor(variant);
        BasicStroke borderStroke = decoratorActive() ? fieldDrawablesEditor.getStroke() : colorScheme.getBorderStroke(variant);
        Color labelColor = colorScheme.getLabelColor(variant);
        // The decorator overrides the label colour only with a plain RGB transformer; any other
        // kind keeps the scheme's label colour.
        if (decoratorActive() && fieldDrawablesEditor.getLabelColor() instanceof MTRgbColorTransformer rgb) {
            labelColor = rgb.getColor();
        }

        Drawable drawable = null;
        // Services are tried in the order the framework returns them, and the first one that
        // supports the variant draws it.
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (factory.supportsSymbolVariant(variant)) {
                drawable = factory.createDrawable(variant);
                break;
            }
        }
        if (drawable == null) {
            Shape shape = new Rectangle(bounds);
            // The fallback rectangle shows the fill as its effect on light grey, with a black
            // 1-pixel border when the source sets none.
            g2.setColor(fill == null ? Color.LIGHT_GRAY : fill.transform(Color.LIGHT_GRAY));
            g2.fill(shape);
            g2.setColor(borderColor == null ? Color.BLACK : borderColor);
            g2.setStroke(borderStroke == null ? new BasicStroke(1f) : borderStroke);
            g2.draw(shape);
        } else {
            for (int i = 0; i < drawable.getShapeCount(bounds); i++) {
                Shape shape = drawable.getShape(i, bounds);
                Paint paint = drawable.getPaint(Drawable.PaintMode.FILL, i, bounds);
                if (paint != null) {
                    // Only solid colours that the drawable marks as transformable are recoloured;
                    // gradients and other paints are drawn as given.
                    if (fill != null && paint instanceof Color c && drawable.isPaintTransformable(Drawable.PaintMode.FILL, i)) {
                        paint = fill.transform(c);
                    }
                    g2.setPaint(paint);
                    g2.fill(shape);
                }
                Paint strokePaint = drawable.getPaint(Drawable.PaintMode.STROKE, i, bounds);
                Stroke stroke = drawable.getStroke(i);
                // stroked as the renderer strokes it, with the scheme's border where one is set
                if ((strokePaint != null && stroke != null) || borderColor != null || borderStroke != null) {
                    // Colour precedence is the scheme or decorator border, then the drawable's
                    // stroke paint, then black. Width follows the same order, ending at a 1-pixel
                    // stroke, and a shape with none of these is left unoutlined.
                    g2.setPaint(borderColor != null ? borderColor : strokePaint != null ? strokePaint : Color.BLACK);
                    g2.setStroke(borderStroke != null ? borderStroke : stroke != null ? stroke : new BasicStroke(1f));
                    g2.draw(shape);
                }
            }
        }
        // The variant's name is centred over the whole box, on top of the shapes.
        drawLabel(g2, variant.getName(), labelColor, bounds);
    }

    /**
     * For the 40,30,120,60 box the line runs at y=60 from x=40 to x=160. The filled arrowhead has
     * its tip at (160,60) and its base at x=150 from y=55 to y=65, in the same colour as the line.
     */
    private void paintEdge(Graphics2D g2, Rectangle bounds) {
        Color color = colorScheme.getStrokeColor(edgeType);
        BasicStroke stroke = colorScheme.getStroke(edgeType);
        int y = bounds.y + bounds.height / 2;
        g2.setColor(color == null ? Color.BLACK : color);
        g2.setStroke(stroke == null ? new BasicStroke(1f) : stroke);
        g2.drawLine(bounds.x, y, bounds.x + bounds.width, y);
        Path2D arrow = new Path2D.Float();
        arrow.moveTo(bounds.x + bounds.width, y);
        arrow.lineTo(bounds.x + bounds.width - 10, y - 5);
        arrow.lineTo(bounds.x + bounds.width - 10, y + 5);
        arrow.closePath();
        g2.fill(arrow);
        // The label goes in the upper half of the box, above the line, so for the same box it is
        // centred around y=45.
        drawLabel(g2, edgeType.getName(), colorScheme.getLabelColor(edgeType),
                new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height / 2));
    }

    /**
     * A null name draws nothing. Otherwise the text is centred horizontally: with a 120-wide box
     * and 40-pixel text it starts 40 pixels in. The baseline sits half an ascent below the middle,
     * which roughly centres it vertically.
     */
    private void drawLabel(Graphics2D g2, String text, Color color, Rectangle bounds) {
        if (text == null) {
            return;
        }
        g2.setColor(color == null ? Color.BLACK : color);
        int w = g2.getFontMetrics().stringWidth(text);
        g2.drawString(text, bounds.x + (bounds.width - w) / 2,
                bounds.y + bounds.height / 2 + g2.getFontMetrics().getAscent() / 2);
    }
}
