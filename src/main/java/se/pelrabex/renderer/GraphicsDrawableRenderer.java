package se.pelrabex.renderer;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;

/**
 * Paints single drawables onto a Graphics2D: each shape filled, then stroked.
 */
public class GraphicsDrawableRenderer implements DrawableRenderer<Graphics2D> {

    /** Paints the drawable laid out in the bounds; {@code fill} replaces the drawable's fill when not null. */
    public void paint(Drawable drawable, Rectangle bounds, Paint fill, Graphics2D g) {
        int count = drawable.getShapeCount(bounds);
        for (int i = 0; i < count; i++) {
            Shape shape = drawable.getShape(i, bounds);
            Paint f = drawable.getPaint(Drawable.PaintMode.FILL, i, bounds);
            if (!drawable.isBorder(i) && f != null) {
                g.setPaint(fill != null && drawable.isPaintTransformable(Drawable.PaintMode.FILL, i) ? fill : f);
                g.fill(shape);
            }
            Paint s = drawable.getPaint(Drawable.PaintMode.STROKE, i, bounds);
            Stroke stroke = drawable.getStroke(i);
            if (s != null && stroke != null) {
                g.setPaint(s);
                g.setStroke(stroke);
                g.draw(shape);
            }
        }
    }
}
