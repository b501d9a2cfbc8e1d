/*
 * Keeps what the setters hand it and paints from that state on each render call, so the setters
 * must run first for their values to show; with no model set, render draws nothing. Render keeps
 * only vertices whose layer is shown and orders them back to front. It paints each vertex with its
 * layer's opacity set as the composite. Edges come next, only between two shown vertices, faded to
 * the lower opacity of their two ends. Then each decorator's drawable is painted for every shown
 * vertex at full opacity, while colours, strokes and fonts come from string properties parsed by
 * small helpers.
 */
package se.pelrabex.renderer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * Paints a model onto a Graphics2D in model coordinates: each vertex as its drawable with its title in the
 * label bounds, each edge as a polyline with an arrow head and its label, then the model decorators.
 * The look the user set (fill, border, label font and colour, line) is read from the vertex and edge
 * properties of the provider "se.pelrabex.drawables", with the vertex's image; the attribute "layer.opacity"
 * (a function from layer type to opacity) fades the symbols and edges of a layer.
 */
public class GraphicsModelRenderer implements ModelRenderer<Graphics2D> {

    /**
     * Provider name under which vertex and edge properties hold the look the user set; every
     * property lookup in this class uses it.
     */
    private static final String PROVIDER = "se.pelrabex.drawables";

    private final GraphicsDrawableRenderer drawables = new GraphicsDrawableRenderer();
    /**
     * Free-form settings from setAttribute; render reads only "layer.opacity" and "use.shadows",
     * and other names are stored but not read here.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    private MTCompleteModel model;
    /**
     * Layers chosen for showing; null shows every vertex, as isShown tests first.
     */
    private Collection<MTCompleteLayer> layers;
    /**
     * Only the first language of the collection is kept; a null or empty collection leaves it
     * null, so labels use the vertex's own title and label bounds.
     */
    private MTLanguage language;
    private MTColorScheme colorScheme;
    /**
     * Never null, because setDecorators swaps null for an empty list, so render can loop without a
     * check.
     */
    private List<ModelDecorator> decorators = List.of();

    @Override
    public void setModel(MTCompleteModel model) {
        this.model = model;
    }

    @Override
    public void setLayers(Collection<MTCompleteLayer> layers) {
        this.layers = layers;
    }

    @Override
    public void setLanguages(Collection<MTLanguage> languages) {
        this.language = languages == null || languages.isEmpty() ? null : languages.iterator().next();
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    @Override
    public void setDecorators(List<ModelDecorator> decorators) {
        this.decorators = decorators == null ? List.of() : decorators;
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void render(Graphics2D g) {
        if (model == null) {
            return;
        }
        List<MTCompleteVertex> vertices = new ArrayList<>();
        for (MTCompleteVertex v : model.getVertices()) {
            if (isShown(v)) {
                vertices.add(v);
            }
        }
        // Later vertices paint over earlier ones. The sort is first by the layer type's z-order,
        // with 0 for a vertex without a layer or layer type, then by the vertex's own z-order; for
        // example, a vertex on a layer type with z-order 1 paints before one with z-order 2,
        // whatever their own z-orders.
        vertices.sort(Comparator.comparingInt((MTCompleteVertex v) -> v.getLayer() == null
                || v.getLayer().getLayerType() == null ? 0 : v.getLayer().getLayerType().getZOrder())
                .thenComparingInt(MTCompleteVertex::getZOrder));
        for (MTCompleteVertex v : vertices) {
            useOpacity(g, v);
            paintVertex(g, v);
        }
        // Edges are painted after every vertex, so lines and arrow heads lie over symbols; an edge
        // touching a hidden vertex is skipped.
        for (MTCompleteEdge e : model.getEdges()) {
            if (isShown(e.getFrom()) && isShown(e.getTo())) {
                useOpacity(g, e.getFrom(), e.getTo());
                paintEdge(g, e);
            }
        }
        // Called with no vertices, so the alpha stays 1 and decorators are drawn fully opaque,
        // whatever the last edge used.
        useOpacity(g);
        for (ModelDecorator decorator : decorators) {
            for (MTCompleteVertex v : vertices) {
                Drawable d = decorator.getDrawable(v);
                if (d != null) {
                    drawables.paint(d, v.getBounds(), null, g);
                }
            }
        }
    }

    /** Draws on the vertices' layers with the lowest of their opacities, which the attribute "layer.opacity" gives. */
    @SuppressWarnings("unchecked")
    private void useOpacity(Graphics2D g, MTCompleteVertex... vertices) {
        float alpha = 1f;
        // Without a function under this name the alpha stays 1. The function is applied to each
        // vertex's layer type and the minimum is kept, so opacities 0.8 and 0.5 give 0.5, and a
        // value above 1 leaves 1 because of the min with the start value.
        if (attributes.get("layer.opacity") instanceof Function<?, ?> opacity) {
            for (MTCompleteVertex v : vertices) {
                if (v.getLayer() != null) {
                    alpha = Math.min(alpha, ((Function<MTLayerType, Float>) opacity).apply(v.getLayer().getLayerType()));
                }
            }
        }
        // SRC_OVER with this alpha fades everything drawn afterwards until the next call, which is
        // why each vertex and edge sets it anew.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    private boolean isShown(MTCompleteVertex v) {
        // A vertex is shown when no layer filter is set, when it has no layer, when its layer is a
        // background layer, or when its layer is in the chosen collection.
        return layers == null || v.getLayer() == null || v.getLayer().isBackgroundLayer() || layers.contains(v.getLayer());
    }

    private void paintVertex(Graphics2D g, MTCompleteVertex v) {
        Rectangle bounds = v.getBounds();
        Drawable d = v.getDrawable();
        if (d != null) {
            // A fill colour the user set wins. Otherwise a scheme with a non-default transformer
            // for the symbol's variant transforms the drawable's first fill paint, or white when
            // that paint is not a plain colour. The result only replaces the fills the drawable
            // marks as transformable.
            Paint fill = color(v.getProperty(PROVIDER, "fill.color"));
            if (fill == null && colorScheme != null && v.getSymbol().getVariant() != null
                    && !colorScheme.isDefaultTransformer(v.getSymbol().getVariant())) {
                Paint base = d.getPaint(Drawable.PaintMode.FILL, 0, bounds);
                fill = colorScheme.getTransformer(v.getSymbol().getVariant())
                        .transform(base instanceof Color c ? c : Color.WHITE);
            }
            // The shadow is the outline shifted 3 pixels right and down and filled in black at
            // alpha 40 of 255; it is drawn before the symbol so the symbol covers most of it.
            if (Boolean.TRUE.equals(attributes.get("use.shadows")) && d.hasShadow()) {
                g.setColor(new Color(0, 0, 0, 40));
                g.fill(AffineTransform.getTranslateInstance(3, 3).createTransformedShape(d.getOutline(bounds)));
            }
            drawables.paint(d, bounds, fill, g);
            String borderWidth = v.getProperty(PROVIDER, "border.width");
            Color borderColor = color(v.getProperty(PROVIDER, "border.color"));
            // the colour scheme's border stands where the symbol has none of its own
            Stroke schemeStroke = null;
            if (colorScheme != null && v.getSymbol().getVariant() != null) {
                schemeStroke = colorScheme.getBorderStroke(v.getSymbol().getVariant());
                if (borderColor == null) {
                    borderColor = colorScheme.getBorderColor(v.getSymbol().getVariant());
                }
            }
            // A border is drawn over the drawable's own strokes only when a width, a colour or a
            // scheme stroke exists. The stroke is the user's width, else the scheme's stroke, else
            // 1 pixel, and the colour defaults to dark grey; so a border.color alone gives a 1
            // pixel line in that colour.
            if (borderWidth != null || borderColor != null || schemeStroke != null) {
                g.setStroke(borderWidth != null ? new BasicStroke(Float.parseFloat(borderWidth))
                        : schemeStroke != null ? schemeStroke : new BasicStroke(1f));
                g.setColor(borderColor == null ? Color.DARK_GRAY : borderColor);
                g.draw(d.getOutline(bounds));
            }
        } else {
            // Without a drawable the bounds are outlined in light grey so the vertex's place still
            // shows.
            g.setColor(Color.LIGHT_GRAY);
            g.draw(bounds);
        }
        URL imageURL = v.getImageURL();
        if (imageURL != null) {
            // the image keeps its proportions, centred in the symbol
            Image image = new ImageIcon(imageURL).getImage();
            // The smaller of the two ratios makes the whole image fit; a 200x100 image in 50x50
            // bounds scales by 0.25 to 50x25 and is placed 12 pixels down from the top.
            double s = Math.min(bounds.width / (double) image.getWidth(null), bounds.height / (double) image.getHeight(null));
            int w = (int) (image.getWidth(null) * s), h = (int) (image.getHeight(null) * s);
            g.drawImage(image, bounds.x + (bounds.width - w) / 2, bounds.y + (bounds.height - h) / 2, w, h, null);
        }
        if (v.isShowLabel()) {
            // With a language set, both the label bounds and the title come from that language,
            // the title from the symbol rather than the vertex; missing label bounds fall back to
            // the symbol bounds.
            Rectangle lb = language == null ? v.getLabelBounds() : v.getLabelBounds(language);
            String title = language == null ? v.getTitle() : v.getSymbol().getTitle(language);
            Color color = color(v.getProperty(PROVIDER, "label.color"));
            // The label colour is the user's property first, then the scheme's label colour when
            // its label transformer for the variant is not the default, else black.
            if (color == null && colorScheme != null && v.getSymbol().getVariant() != null
                    && !colorScheme.isDefaultLabelTransformer(v.getSymbol().getVariant())) {
                color = colorScheme.getLabelColor(v.getSymbol().getVariant());
            }
            paintText(g, title, lb == null ? bounds : lb, font(v.getProperty(PROVIDER, "label.font")),
                    color == null ? Color.BLACK : color);
        }
    }

    private void paintEdge(Graphics2D g, MTCompleteEdge e) {
        List<Point> points = e.getPath().getControlPoints();
        // Fewer than two points give no segment and no direction for the arrow head, so nothing of
        // the edge is drawn, not even its label.
        if (points.size() < 2) {
            return;
        }
        // The width defaults to 1.2 when unset. A dash property makes equal dashes and gaps of
        // that length with butt ends, so "4" gives 4 on and 4 off.
        Stroke stroke = new BasicStroke(width(e.getProperty(PROVIDER, "stroke.width")));
        String dash = e.getProperty(PROVIDER, "stroke.dash");
        if (dash != null) {
            stroke = new BasicStroke(width(e.getProperty(PROVIDER, "stroke.width")), BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 10f, new float[] {Float.parseFloat(dash)}, 0f);
        }
        Color color = color(e.getProperty(PROVIDER, "stroke.color"));
        // the colour scheme's line stands where the edge has none of its own
        if (colorScheme != null && e.getType() != null) {
            // The scheme's stroke for the edge type applies only when the edge sets neither width
            // nor dash, so any user setting keeps the stroke built above. The scheme's colour
            // likewise only fills in a missing colour, with dark grey as the last fallback.
            if (e.getProperty(PROVIDER, "stroke.width") == null && dash == null
                    && colorScheme.getStroke(e.getType()) != null) {
                stroke = colorScheme.getStroke(e.getType());
            }
            if (color == null) {
                color = colorScheme.getStrokeColor(e.getType());
            }
        }
        g.setStroke(stroke);
        g.setColor(color == null ? Color.DARK_GRAY : color);
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            g.drawLine(a.x, a.y, b.x, b.y);
        }
        if (!e.isHideArrows()) {
            // The head points along the last segment, with two barbs 10 pixels back from the tip
            // at 0.4 radians either side, filled in the line colour. For a tip at (100, 50)
            // reached going right, the barbs land at (90, 53) and (90, 46) because the casts
            // truncate.
            Point tip = points.get(points.size() - 1);
            Point from = points.get(points.size() - 2);
            double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
            Polygon head = new Polygon();
            head.addPoint(tip.x, tip.y);
            head.addPoint((int) (tip.x - 10 * Math.cos(angle - 0.4)), (int) (tip.y - 10 * Math.sin(angle - 0.4)));
            head.addPoint((int) (tip.x - 10 * Math.cos(angle + 0.4)), (int) (tip.y - 10 * Math.sin(angle + 0.4)));
            g.fill(head);
        }
        // The title is read in the kept language, which may be null; the label needs both
        // non-empty text and label bounds.
        String title = e.getTitle(language);
        Rectangle lb = e.getLabelBounds();
        if (title != null && !title.isEmpty() && lb != null) {
            Color labelColor = color(e.getProperty(PROVIDER, "label.color"));
            paintText(g, title, lb, font(e.getProperty(PROVIDER, "label.font")),
                    labelColor == null ? Color.BLACK : labelColor);
        }
    }

    private static float width(String value) {
        // Property values are strings, so a width parses as a float, or 1.2 when unset.
        return value == null ? 1.2f : Float.parseFloat(value);
    }

    private static Color color(String value) {
        // A colour is a decimal ARGB integer with its alpha kept, so "-65536" (0xFFFF0000) is
        // opaque red; null means unset so callers can fall back.
        return value == null ? null : new Color(Integer.parseInt(value), true);
    }

    private static Font font(String value) {
        // Font strings follow Font.decode, as in "SansSerif-BOLD-14"; unset gives a 12 point plain
        // Dialog font.
        return value == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : Font.decode(value);
    }

    /** Paints the text centred in the bounds, wrapped at word breaks. */
    private static void paintText(Graphics2D g, String text, Rectangle bounds, Font font, Color color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // The wrap is greedy: words join the line while it fits the bounds width less 4 pixels,
        // and an overflowing word starts a new line. A single word wider than that stays uncut on
        // its own line, and runs of whitespace count as one break.
        for (String word : text.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(candidate) > bounds.width - 4 && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(line.toString());
        // The block of lines is centred vertically; 2 lines of height 15 around centre y 100 give
        // baselines at 85 plus the ascent and 100 plus the ascent. Each line is also centred
        // horizontally on its own width.
        int height = lines.size() * fm.getHeight();
        int y = (int) bounds.getCenterY() - height / 2 + fm.getAscent();
        for (String l : lines) {
            g.drawString(l, (int) bounds.getCenterX() - fm.stringWidth(l) / 2, y);
            y += fm.getHeight();
        }
    }
}
