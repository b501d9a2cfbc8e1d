/*
 * Implements the icon factory as an OSGi bundle activator: start tracks every registered
 * DrawableFactory and then publishes this object as the DrawableIconFactory service, and stop
 * undoes both in reverse order. A symbol variant's icon takes the drawable of the first tracked
 * factory that supports the variant and wraps it in a DrawableIcon, which paints the drawable's
 * shapes whenever Swing calls paintIcon. A model type's icon is one bundled image scaled to the
 * requested size, whatever the type.
 */
package se.pelrabex.mt.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Creates the icons of symbol variants and model types, registered as the
 * DrawableIconFactory service by this system-bundle activator. A symbol
 * variant's icon is its drawable (from the DrawableFactory services) drawn in
 * the icon's size, without texts; a model type's icon is the model document
 * icon.
 */
public class DrawableIconFactoryImpl implements DrawableIconFactory, BundleActivator {

    private static final Logger LOG = Logger.getLogger(DrawableIconFactoryImpl.class.getName());

    private static final String MODEL_ICON = "icon:t24/document_empty_landscape.png";

    /**
     * Set in start and closed in stop; while it is null, before start, createDrawableIcon for a
     * variant returns a blank icon.
     */
    private ServiceTracker<DrawableFactory, DrawableFactory> factories;
    private ServiceRegistration<DrawableIconFactory> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        // The tracker is opened before the service is registered, so a caller reaching this
        // factory through the registry already sees the tracked factories.
        factories = new ServiceTracker<>(context, DrawableFactory.class, null);
        factories.open();
        registration = context.registerService(DrawableIconFactory.class, this, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Unregistering first keeps new callers away before the tracker they would read from is
        // closed.
        registration.unregister();
        factories.close();
    }

    @Override
    public Icon createDrawableIcon(SymbolVariant variant, Dimension size) {
        Drawable drawable = null;
        if (factories != null) {
            // The loop stops at the first factory that supports the variant, so when several do,
            // the tracker's order decides; with no services the array is empty and the drawable
            // stays null.
            for (DrawableFactory factory : factories.getServices(new DrawableFactory[0])) {
                if (factory.supportsSymbolVariant(variant)) {
                    drawable = factory.createDrawable(variant);
                    break;
                }
            }
        }
        if (drawable == null) {
            LOG.log(Level.FINE, "No drawable for the symbol variant {0}", variant.getID());
        }
        // A null drawable still gives an icon of the requested size that paints nothing, so
        // layouts keep its space.
        return new DrawableIcon(drawable, size.width, size.height);
    }

    @Override
    public Icon createDrawableIcon(ModelType modelType, Dimension size) {
        Image image = new HiDpiIcon(URLS.createURL(MODEL_ICON)).getImage();
        return new ImageIcon(image.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH));
    }

    /**
     * A drawable's shapes, filled and stroked, in the icon's bounds. Blank
     * when there is no drawable.
     */
    private static final class DrawableIcon implements Icon {

        private final Drawable drawable;
        private final int width;
        private final int height;

        DrawableIcon(Drawable drawable, int width, int height) {
            this.drawable = drawable;
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (drawable == null) {
                return;
            }
            // Painting works on a copy of the graphics so the hint, translation, paint and stroke
            // set here do not reach the caller; the finally block disposes the copy even when the
            // drawable throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.translate(x, y);
                // The bounds are inset one pixel on every side so a 1-pixel outline stays inside
                // the icon: a 24 by 24 icon gives bounds (1, 1, 22, 22).
                Rectangle bounds = new Rectangle(1, 1, width - 2, height - 2);
                for (int i = 0; i < drawable.getShapeCount(bounds); i++) {
                    Shape shape = drawable.getShape(i, bounds);
                    if (shape == null) {
                        continue;
                    }
                    Paint fill = drawable.getPaint(Drawable.PaintMode.FILL, i, bounds);
                    // Shapes the drawable marks as borders are never filled, only outlined below.
                    if (fill != null && !drawable.isBorder(i)) {
                        g2.setPaint(fill);
                        g2.fill(shape);
                    }
                    Paint line = drawable.getPaint(Drawable.PaintMode.STROKE, i, bounds);
                    if (line != null) {
                        Stroke stroke = drawable.getStroke(i);
                        // A drawable with no stroke for the shape gets a 1-pixel solid line.
                        g2.setStroke(stroke != null ? stroke : new BasicStroke(1f));
                        g2.setPaint(line);
                        g2.draw(shape);
                    }
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
