package se.pelrabex.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A vertex: a symbol placed in a model, with its bounds, label bounds per language, layer and properties.
 */
final class VertexImpl implements MTCompleteVertex {

    /**
     * The property provider under which the vertex's own look is kept: "fill.color", "border.width",
     * "border.color", "label.color" (colors as {@link Color#getRGB()} numbers), "label.font" (as
     * {@link Font#decode(String)} reads it) and "image" (a URL).
     */
    static final String LOOK = "se.pelrabex.drawables";
    /** The property provider under which the store keeps the vertex's flags. */
    private static final String STORE = "store";

    private final ModelImpl model;
    private long id;
    private String uuid;
    private long symbolId;
    private SymbolImpl symbol;
    private Long layerTypeId;
    private Rectangle bounds;
    private int zOrder;
    private boolean owning;
    private boolean frozen;
    private Map<Long, Rectangle> labels;
    private Map<String, String> properties;

    private VertexImpl(ModelImpl model) {
        this.model = model;
    }

    static VertexImpl create(ModelImpl model, SymbolImpl symbol, Rectangle bounds, boolean owning) {
        VertexImpl v = new VertexImpl(model);
        v.uuid = UUID.randomUUID().toString();
        v.symbol = symbol;
        v.symbolId = symbol.getID();
        v.bounds = bounds;
        v.owning = owning;
        v.labels = new LinkedHashMap<>();
        v.properties = new LinkedHashMap<>();
        return v;
    }

    static List<VertexImpl> findByModel(ModelImpl model) {
        List<VertexImpl> list = new ArrayList<>();
        for (Object[] r : model.connection().db().query("SELECT id, uuid, fk_symbol, fk_layer_type, x, y, width, height, z_order, "
                + "owning, frozen FROM vertex WHERE fk_model = ? ORDER BY z_order, id", model.getID())) {
            VertexImpl v = new VertexImpl(model);
            v.id = Db.id(r[0]);
            v.uuid = (String) r[1];
            v.symbolId = Db.id(r[2]);
            v.layerTypeId = Db.idOrNull(r[3]);
            v.bounds = new Rectangle(Db.integer(r[4]), Db.integer(r[5]), Db.integer(r[6]), Db.integer(r[7]));
            v.zOrder = Db.integer(r[8]);
            v.owning = Db.bool(r[9]);
            v.frozen = Db.bool(r[10]);
            list.add(v);
        }
        return list;
    }

    /** Returns an unsaved copy of this vertex in the given model. */
    VertexImpl copyTo(ModelImpl target) {
        VertexImpl v = create(target, (SymbolImpl) getSymbol(), new Rectangle(bounds), false);
        v.layerTypeId = layerTypeId;
        v.zOrder = zOrder;
        v.labels.putAll(labels());
        v.properties.putAll(properties());
        return v;
    }

    long id() {
        return id;
    }

    long symbolId() {
        return symbolId;
    }

    ModelImpl model() {
        return model;
    }

    private Db db() {
        return model.connection().db();
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public boolean isOwningSymbol() {
        return owning;
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    @Override
    public void setBounds(Rectangle bounds) {
        this.bounds = new Rectangle(bounds);
    }

    @Override
    public synchronized MTCompleteSymbol getSymbol() {
        if (symbol == null) {
            symbol = SymbolImpl.find(model.connection(), symbolId);
        }
        return symbol;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public SymbolType getType() {
        return getSymbol().getType();
    }

    @Override
    public SymbolVariant getVariant() {
        return getSymbol().getVariant();
    }

    static Color color(String value) {
        return value == null ? null : new Color(Integer.parseInt(value), true);
    }

    @Override
    public MTColorTransformer getColorTransformer() {
        Color fill = color(getProperty(LOOK, "fill.color"));
        return fill == null ? null : new MTRgbColorTransformer(fill);
    }

    @Override
    public BasicStroke getBorderStroke() {
        String width = getProperty(LOOK, "border.width");
        return width == null ? null : new BasicStroke(Float.parseFloat(width));
    }

    @Override
    public Color getBorderColor() {
        return color(getProperty(LOOK, "border.color"));
    }

    @Override
    public boolean isManualLabelColor() {
        return getProperty(LOOK, "label.color") != null;
    }

    @Override
    public Color getLabelColor() {
        return color(getProperty(LOOK, "label.color"));
    }

    @Override
    public Font getLabelFont() {
        String font = getProperty(LOOK, "label.font");
        return font == null ? null : Font.decode(font);
    }

    @Override
    public URL getImageURL() {
        String url = getProperty(LOOK, "image");
        try {
            return url == null ? null : URI.create(url).toURL();
        } catch (MalformedURLException | IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public Drawable getDrawable() {
        return Types.drawable(getSymbol().getVariant());
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(model.connection().store().getCurrentLanguage());
    }

    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        Rectangle r = language == null ? null : labels().get(language.getID());
        return r == null ? getBounds() : new Rectangle(r);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        labels().put(language.getID(), new Rectangle(bounds));
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        List<MTLanguage> list = new ArrayList<>();
        for (Long languageId : labels().keySet()) {
            MTLanguage l = LanguageImpl.find(model.connection(), languageId);
            if (l != null) {
                list.add(l);
            }
        }
        return list;
    }

    private synchronized Map<Long, Rectangle> labels() {
        if (labels == null) {
            labels = new LinkedHashMap<>();
            for (Object[] r : db().query("SELECT fk_language, x, y, width, height FROM vertex_label WHERE fk_vertex = ?", id)) {
                labels.put(Db.id(r[0]), new Rectangle(Db.integer(r[1]), Db.integer(r[2]), Db.integer(r[3]), Db.integer(r[4])));
            }
        }
        return labels;
    }

    private synchronized Map<String, String> properties() {
        if (properties == null) {
            properties = new LinkedHashMap<>();
            for (Object[] r : db().query("SELECT provider, pkey, pvalue FROM vertex_property WHERE fk_vertex = ?", id)) {
                properties.put(r[0] + "\u0000" + r[1], (String) r[2]);
            }
        }
        return properties;
    }

    @Override
    public MTCompleteLayer getLayer() {
        return model.layer(layerTypeId);
    }

    void setLayerType(LayerTypeImpl type) {
        layerTypeId = type == null ? null : type.getID();
    }

    @Override
    public List<MTCompleteEdge> getInEdges() {
        List<MTCompleteEdge> list = new ArrayList<>();
        for (EdgeImpl e : model.edges()) {
            if (e.getTo() == this) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    public List<MTCompleteEdge> getOutEdges() {
        List<MTCompleteEdge> list = new ArrayList<>();
        for (EdgeImpl e : model.edges()) {
            if (e.getFrom() == this) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public String getProperty(String provider, String key) {
        return properties().get(provider + "\u0000" + key);
    }

    @Override
    public void setProperty(String provider, String key, String value) {
        if (value == null) {
            properties().remove(provider + "\u0000" + key);
        } else {
            properties().put(provider + "\u0000" + key, value);
        }
    }

    /** Copies the label bounds and properties of the given vertex to this one. */
    @Override
    public void copyAttributes(MTCompleteVertex source) {
        // the look and properties; the label bounds belong to where the source stands
        VertexImpl v = (VertexImpl) source;
        properties().putAll(v.properties());
    }

    /** Sets whether the vertex is frozen (cannot be moved). */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** Sets whether this vertex is the symbol's home (its owning vertex). */
    public void setOwningSymbol(boolean owning) {
        this.owning = owning;
    }

    /** Sets whether the vertex holds other vertices (such as a swimlane or group). */
    public void setHolder(boolean holder) {
        setProperty(STORE, "holder", String.valueOf(holder));
    }

    /** Sets whether resizing keeps the vertex's proportions. */
    public void setLockedProportions(boolean locked) {
        setProperty(STORE, "lockedProportions", String.valueOf(locked));
    }

    /** Sets whether the vertex shows its label. */
    public void setShowLabel(boolean show) {
        setProperty(STORE, "showLabel", String.valueOf(show));
    }

    @Override
    public boolean isHolder() {
        return Boolean.parseBoolean(getProperty(STORE, "holder"));
    }

    @Override
    public boolean isLockedProportions() {
        return Boolean.parseBoolean(getProperty(STORE, "lockedProportions"));
    }

    @Override
    public boolean isShowLabel() {
        String value = getProperty(STORE, "showLabel");
        return value == null || Boolean.parseBoolean(value);
    }

    @Override
    public boolean isBreakdownSymbol() {
        return db().one("SELECT fk_model FROM breakdown WHERE fk_symbol = ?", symbolId) != null;
    }

    @Override
    public String getTitle() {
        return getSymbol().getTitle();
    }

    @Override
    public synchronized void save() {
        Access.requireWrite(model.canUserWrite(), "model " + model.getUUID());
        Db db = db();
        if (id == 0) {
            id = db.insert("INSERT INTO vertex (uuid, fk_model, fk_symbol, fk_layer_type, x, y, width, height, z_order, owning, "
                    + "frozen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", uuid, model.getID(), symbolId, layerTypeId,
                    bounds.x, bounds.y, bounds.width, bounds.height, zOrder, owning, frozen);
        } else {
            db.update("UPDATE vertex SET fk_layer_type = ?, x = ?, y = ?, width = ?, height = ?, z_order = ?, owning = ?, frozen = ? "
                    + "WHERE id = ?", layerTypeId, bounds.x, bounds.y, bounds.width, bounds.height, zOrder, owning, frozen, id);
        }
        if (labels != null) {
            db.update("DELETE FROM vertex_label WHERE fk_vertex = ?", id);
            for (Map.Entry<Long, Rectangle> e : labels.entrySet()) {
                Rectangle r = e.getValue();
                db.update("INSERT INTO vertex_label (fk_vertex, fk_language, x, y, width, height) VALUES (?, ?, ?, ?, ?, ?)",
                        id, e.getKey(), r.x, r.y, r.width, r.height);
            }
        }
        if (properties != null) {
            db.update("DELETE FROM vertex_property WHERE fk_vertex = ?", id);
            for (Map.Entry<String, String> e : properties.entrySet()) {
                String[] k = e.getKey().split("\u0000", 2);
                db.update("INSERT INTO vertex_property (fk_vertex, provider, pkey, pvalue) VALUES (?, ?, ?, ?)",
                        id, k[0], k[1], e.getValue());
            }
        }
    }

    /** Deletes the stored vertex. */
    void delete() {
        if (id != 0) {
            db().update("DELETE FROM vertex_label WHERE fk_vertex = ?", id);
            db().update("DELETE FROM vertex_property WHERE fk_vertex = ?", id);
            db().update("DELETE FROM vertex WHERE id = ?", id);
            id = 0;
        }
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
