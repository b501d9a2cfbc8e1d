package se.pelrabex.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Icons of symbol variants (their outline, drawn small) and of model types (a small diagram).
 */
public class CoreDrawableIconFactory implements DrawableIconFactory {

    private final CoreDrawableFactory factory = new CoreDrawableFactory();

    @Override
    public Icon createDrawableIcon(SymbolVariant variant, Dimension size) {
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Drawable d = factory.createDrawable(variant);
        Rectangle bounds = new Rectangle(2, size.height / 5, size.width - 4, size.height * 3 / 5);
        Shape shape = d.getShape(0, bounds);
        Paint fill = d.getPaint(Drawable.PaintMode.FILL, 0, bounds);
        Paint stroke = d.getPaint(Drawable.PaintMode.STROKE, 0, bounds);
        if (fill != null) {
            g.setPaint(fill);
            g.fill(shape);
        }
        g.setPaint(stroke == null ? Color.GRAY : stroke);
        g.setStroke(stroke == null ? new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[] {2f, 2f}, 0f) : new BasicStroke(1f));
        g.draw(shape);
        g.dispose();
        return new ImageIcon(image);
    }

    @Override
    public Icon createDrawableIcon(ModelType modelType, Dimension size) {
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = size.width / 3;
        int h = size.height / 3;
        g.setColor(new Color(0xde, 0xeb, 0xf7));
        g.fillRoundRect(1, h, w, h, 4, 4);
        g.fillRoundRect(size.width - w - 1, h, w, h, 4, 4);
        g.setColor(Color.DARK_GRAY);
        g.drawRoundRect(1, h, w, h, 4, 4);
        g.drawRoundRect(size.width - w - 1, h, w, h, 4, 4);
        g.drawLine(w + 1, h + h / 2, size.width - w - 1, h + h / 2);
        g.dispose();
        return new ImageIcon(image);
    }
}
