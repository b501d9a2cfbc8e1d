/*
 * Picks how to paint from the kind of type it was built with: an edge type is drawn directly with
 * Java2D, while a symbol variant or model type is drawn by an icon fetched from the
 * DrawableIconFactory service at first paint and kept for later paints. The fetched icon is
 * centred in the square, and the reported width and height are always the square's side.
 */
package se.pelrabex.mt.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A square icon of how a type is drawn. Symbol variants and model types are drawn by the
 * {@link DrawableIconFactory} service (a symbol type by its first variant), on first paint; an
 * edge type is a line with an arrow head. Blank while there is no drawing.
 */
public class _DrawableIcon implements Icon {

    private final Object type;
    private final int size;
    private Icon drawing;
    private boolean drawingAsked;

    public _DrawableIcon(SymbolVariant variant, int size) {
        this((Object) variant, size);
    }

    public _DrawableIcon(SymbolType type, int size) {
        // A null symbol type, or one without variants, becomes a null type, which no branch draws,
        // so the icon stays blank.
        this(type == null || type.getVariants().isEmpty() ? null : type.getVariants().get(0), size);
    }

    public _DrawableIcon(ModelType type, int size) {
        this((Object) type, size);
    }

    public _DrawableIcon(EdgeType type, int size) {
        this((Object) type, size);
    }

    private _DrawableIcon(Object type, int size) {
        this.type = type;
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (type instanceof EdgeType) {
            paintEdge(c, g, x, y);
            return;
        }
        Icon icon = getDrawing();
        if (icon != null) {
            // Centring: a 20-pixel drawing in a 24-pixel icon is offset by 2 on each axis.
            icon.paintIcon(c, g, x + (size - icon.getIconWidth()) / 2, y + (size - icon.getIconHeight()) / 2);
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    private Icon getDrawing() {
        // The factory is asked only once; if the framework was not started or gave no icon at
        // first paint, the icon stays blank from then on.
        if (!drawingAsked) {
            drawingAsked = true;
            DrawableIconFactory factory = ExtensionFramework.isStarted()
                    ? ExtensionFramework.getService(DrawableIconFactory.class) : null;
            Dimension dimension = new Dimension(size, size);
            if (factory != null && type instanceof SymbolVariant variant) {
                drawing = factory.createDrawableIcon(variant, dimension);
            } else if (factory != null && type instanceof ModelType modelType) {
                drawing = factory.createDrawableIcon(modelType, dimension);
            }
        }
        return drawing;
    }

    private void paintEdge(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Drawn in the component's foreground colour, or black when painted without a component.
        g2.setColor(c != null ? c.getForeground() : Color.BLACK);
        g2.setStroke(new BasicStroke(Math.max(1f, size / 16f)));
        // For a 16-pixel icon: stroke width 1, head 4, line from x+1 to x+11 at y+8, and a head
        // from x+11 to its tip at x+15 spanning y+5 to y+11.
        int head = Math.max(3, size / 4);
        int middle = y + size / 2;
        int end = x + size - 1;
        g2.drawLine(x + 1, middle, end - head, middle);
        g2.fill(new Polygon(new int[] { end - head, end, end - head }, new int[] { middle - head / 2 - 1, middle,
                middle + head / 2 + 1 }, 3));
        g2.dispose();
    }
}
