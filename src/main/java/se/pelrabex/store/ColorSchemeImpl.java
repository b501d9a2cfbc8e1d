/*
 * Keeps one color scheme as a properties table of overrides. Each setter writes a key such as
 * "fill.<symbol type id>.<variant id>" or "edgeStroke.<edge type id>", each getter parses that key
 * back, and a missing key means the default applies. The table travels as sorted "key=value" text
 * through getColorSchemeData and setColorSchemeData; save writes that text to the color_scheme
 * row, and find and findAll read it back. The id is 0 until the first save and again after remove.
 * It decides whether save inserts or updates, and what equals and hashCode compare.
 */
package se.pelrabex.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A color scheme (colour profile) stored in a local repository: the colors and strokes that differ from
 * the defaults, per symbol variant and edge type, kept as properties text ("fill.VARIANT=#rrggbb", ...).
 */
final class ColorSchemeImpl implements MTColorScheme {

    private final LocalRepositoryConnection c;
    /**
     * Row id in color_scheme; 0 means the scheme is not stored.
     */
    private long id;
    private String title = "";
    /**
     * Overrides by key; an empty table means every color and stroke falls back to its default.
     */
    private final Properties values = new Properties();

    ColorSchemeImpl(LocalRepositoryConnection c) {
        this.c = c;
    }

    static ColorSchemeImpl find(LocalRepositoryConnection c, long id) {
        // Null when no row has this id.
        Object[] r = c.db().one("SELECT id, title, data FROM color_scheme WHERE id = ?", id);
        return r == null ? null : of(c, r);
    }

    static List<ColorSchemeImpl> findAll(LocalRepositoryConnection c) {
        List<ColorSchemeImpl> list = new ArrayList<>();
        // Sorted by title for listing.
        for (Object[] r : c.db().query("SELECT id, title, data FROM color_scheme ORDER BY title")) {
            list.add(of(c, r));
        }
        return list;
    }

    private static ColorSchemeImpl of(LocalRepositoryConnection c, Object[] r) {
        ColorSchemeImpl s = new ColorSchemeImpl(c);
        s.id = Db.id(r[0]);
        s.title = (String) r[1];
        // A null data column gives an empty table, so every entry is a default.
        s.setColorSchemeData((String) r[2]);
        return s;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** Returns the scheme as now stored, with changes saved since this one was read. */
    @Override
    public MTColorScheme expand() {
        // An unsaved scheme (id 0), or one whose row is gone, returns itself; otherwise a fresh
        // copy is read from its row.
        ColorSchemeImpl stored = id == 0 ? null : find(c, id);
        return stored == null ? this : stored;
    }

    @Override
    public void remove() {
        if (id != 0) {
            // References from repository rows are cleared before the delete, so no repository
            // keeps the id of a scheme that no longer exists.
            c.db().update("UPDATE repository SET fk_color_scheme = NULL WHERE fk_color_scheme = ?", id);
            c.db().update("DELETE FROM color_scheme WHERE id = ?", id);
            // Back to 0, so a later save inserts a new row instead of updating the deleted one.
            id = 0;
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getColorSchemeData() {
        StringWriter w = new StringWriter();
        // Copying into a TreeMap sorts the keys, so the same table always gives the same text;
        // "border.T.V=#000000" is written before "fill.T.V=#ff8000".
        for (var e : new TreeMap<>(values).entrySet()) {
            w.append(e.getKey().toString()).append('=').append(e.getValue().toString()).append('\n');
        }
        return w.toString();
    }

    @Override
    public void setColorSchemeData(String data) {
        // Clearing first makes keys absent from the new text revert to defaults instead of keeping
        // their old values.
        values.clear();
        if (data != null) {
            try {
                values.load(new StringReader(data));
            } catch (IOException ex) {
                // The checked exception from Properties.load becomes unchecked, since the
                // interface method declares none.
                throw new IllegalArgumentException("Bad color scheme data", ex);
            }
        }
    }

    @Override
    public void resetToDefaults() {
        values.clear();
    }

    @Override
    public void save() {
        if (id == 0) {
            // The generated key becomes this scheme's id, so later saves take the update branch.
            id = c.db().insert("INSERT INTO color_scheme (title, data) VALUES (?, ?)", title, getColorSchemeData());
        } else {
            c.db().update("UPDATE color_scheme SET title = ?, data = ? WHERE id = ?", title, getColorSchemeData(), id);
        }
    }

    /** Schemes are the same when they are the same stored row; unsaved ones only equal themselves. */
    @Override
    public boolean equals(Object obj) {
        // Two unsaved schemes (id 0) differ even when their data is identical; saved ones must
        // also share the connection, since ids are only unique within one database.
        return obj == this || obj instanceof ColorSchemeImpl other && id != 0 && other.id == id && other.c == c;
    }

    @Override
    public int hashCode() {
        // Unsaved schemes hash by identity and saved ones by id, so the hash changes when save
        // gives a scheme its id.
        return id == 0 ? System.identityHashCode(this) : Long.hashCode(id);
    }

    private static String key(String kind, SymbolVariant v) {
        // For a variant with type id "T" and id "V", kind "fill" gives "fill.T.V".
        return kind + "." + v.getType().getID() + "." + v.getID();
    }

    private static String key(String kind, EdgeType t) {
        return kind + "." + t.getID();
    }

    private Color color(String key) {
        String v = values.getProperty(key);
        // Skips the leading '#' and reads the rest as hex: "#ff8000" gives Color(255, 128, 0) with
        // full alpha.
        return v == null ? null : new Color(Integer.parseInt(v.substring(1), 16));
    }

    private void color(String key, Color color) {
        // Alpha is masked off: Color(255, 128, 0, 64) is stored as "#ff8000", so it reads back
        // opaque.
        values.setProperty(key, String.format("#%06x", color.getRGB() & 0xffffff));
    }

    private BasicStroke stroke(String key) {
        String v = values.getProperty(key);
        // Only a width is stored, so "2.5" gives BasicStroke(2.5f) with the default cap, join and
        // no dash.
        return v == null ? null : new BasicStroke(Float.parseFloat(v));
    }

    private void stroke(String key, BasicStroke stroke) {
        // Any cap, join or dash of the given stroke is dropped; only getLineWidth is kept.
        values.setProperty(key, String.valueOf(stroke.getLineWidth()));
    }

    @Override
    public boolean isDefaultTransformer(SymbolVariant variant) {
        return !values.containsKey(key("fill", variant));
    }

    @Override
    public MTColorTransformer getTransformer(SymbolVariant variant) {
        Color color = color(key("fill", variant));
        // The fill is kept as one color, so the transformer handed back is always an RGB one built
        // from it, whatever kind was set.
        return color == null ? null : new MTRgbColorTransformer(color);
    }

    @Override
    public void setTransformer(SymbolVariant variant, MTColorTransformer transformer) {
        // Stores only what the transformer makes of white, so getTransformer later returns a plain
        // RGB transformer with that color.
        color(key("fill", variant), transformer.transform(Color.WHITE));
    }

    @Override
    public void removeTransformer(SymbolVariant variant) {
        // Removing the key is what makes isDefaultTransformer true again.
        values.remove(key("fill", variant));
    }

    @Override
    public boolean isDefaultLabelTransformer(SymbolVariant variant) {
        return !values.containsKey(key("label", variant));
    }

    @Override
    public Color getLabelColor(SymbolVariant variant) {
        return color(key("label", variant));
    }

    @Override
    public void setLabelColor(SymbolVariant variant, Color color) {
        color(key("label", variant), color);
    }

    @Override
    public void removeLabelColor(SymbolVariant variant) {
        values.remove(key("label", variant));
    }

    @Override
    public Color getBorderColor(SymbolVariant variant) {
        return color(key("border", variant));
    }

    @Override
    public void setBorderColor(SymbolVariant variant, Color color) {
        color(key("border", variant), color);
    }

    @Override
    public void removeBorderColor(SymbolVariant variant) {
        values.remove(key("border", variant));
    }

    @Override
    public BasicStroke getBorderStroke(SymbolVariant variant) {
        return stroke(key("borderStroke", variant));
    }

    @Override
    public void setBorderStroke(SymbolVariant variant, BasicStroke stroke) {
        stroke(key("borderStroke", variant), stroke);
    }

    @Override
    public void removeBorderStroke(SymbolVariant variant) {
        values.remove(key("borderStroke", variant));
    }

    @Override
    public boolean isDefaultLabelTransformer(EdgeType edgeType) {
        return !values.containsKey(key("edgeLabel", edgeType));
    }

    @Override
    public Color getLabelColor(EdgeType edgeType) {
        return color(key("edgeLabel", edgeType));
    }

    @Override
    public void setLabelColor(EdgeType edgeType, Color color) {
        color(key("edgeLabel", edgeType), color);
    }

    @Override
    public void removeLabelColor(EdgeType edgeType) {
        values.remove(key("edgeLabel", edgeType));
    }

    @Override
    public Color getStrokeColor(EdgeType edgeType) {
        return color(key("edgeColor", edgeType));
    }

    @Override
    public void setStrokeColor(EdgeType edgeType, Color color) {
        color(key("edgeColor", edgeType), color);
    }

    @Override
    public void removeStrokeColor(EdgeType edgeType) {
        values.remove(key("edgeColor", edgeType));
    }

    @Override
    public BasicStroke getStroke(EdgeType edgeType) {
        return stroke(key("edgeStroke", edgeType));
    }

    @Override
    public void setStroke(EdgeType edgeType, BasicStroke stroke) {
        stroke(key("edgeStroke", edgeType), stroke);
    }

    @Override
    public void removeStroke(EdgeType edgeType) {
        values.remove(key("edgeStroke", edgeType));
    }

    @Override
    public String toString() {
        return title;
    }
}
