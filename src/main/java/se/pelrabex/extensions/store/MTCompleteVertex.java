package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A vertex of a loaded model: its symbol, bounds, label, layer, edges and look.
 */
public interface MTCompleteVertex extends MTVertex {

    /** Returns the symbol the vertex places. */
    MTCompleteSymbol getSymbol();

    /** Returns the title of the vertex's symbol in the current language. */
    String getTitle();

    /** Returns the model the vertex is in. */
    MTCompleteModel getModel();

    /** Returns the type of the vertex's symbol. */
    SymbolType getType();

    /** Returns the variant (type and look) of the vertex's symbol. */
    SymbolVariant getVariant();

    /** Returns the drawable that paints the vertex. */
    Drawable getDrawable();

    /** Sets the bounds of the vertex. */
    void setBounds(Rectangle bounds);

    /** Returns the bounds of the vertex's label in the current language. */
    Rectangle getLabelBounds();

    /** Returns the bounds of the vertex's label in the given language. */
    Rectangle getLabelBounds(MTLanguage language);

    /** Sets the bounds of the vertex's label in the given language. */
    void setLabelBounds(MTLanguage language, Rectangle bounds);

    /** Returns the languages the vertex has label bounds for. */
    Collection<MTLanguage> getLanguages();

    /** Returns the layer the vertex is on. */
    MTCompleteLayer getLayer();

    /** Returns the edges that end at the vertex. */
    List<MTCompleteEdge> getInEdges();

    /** Returns the edges that start at the vertex. */
    List<MTCompleteEdge> getOutEdges();

    /** Returns the vertex's drawing order; higher is drawn on top. */
    int getZOrder();

    /** Sets the vertex's drawing order. */
    void setZOrder(int zOrder);

    /** Returns the fill transformer set on the vertex, or null for the color scheme's. */
    MTColorTransformer getColorTransformer();

    /** Returns the border stroke set on the vertex, or null for the color scheme's. */
    BasicStroke getBorderStroke();

    /** Returns the border color set on the vertex, or null for the color scheme's. */
    Color getBorderColor();

    /** Returns true when the vertex's label color is set on the vertex rather than taken from the color scheme. */
    boolean isManualLabelColor();

    /** Returns the label color set on the vertex. */
    Color getLabelColor();

    /** Returns the label font set on the vertex, or null for the default. */
    Font getLabelFont();

    /** Returns the URL of the image shown in the vertex, or null. */
    URL getImageURL();

    /** Returns the value of a property that the given provider (such as a drawable) keeps on the vertex, or null. */
    String getProperty(String provider, String key);

    /** Sets a property that the given provider keeps on the vertex. */
    void setProperty(String provider, String key, String value);

    /** Copies the look and properties of the given vertex to this one. */
    void copyAttributes(MTCompleteVertex source);

    /** Returns true when the vertex holds other vertices, as a swimlane does. */
    boolean isHolder();

    /** Returns true when the vertex keeps its proportions when resized. */
    boolean isLockedProportions();

    /** Returns true when the vertex's label is shown. */
    boolean isShowLabel();

    /** Returns true when the vertex stands for the symbol its model breaks down. */
    boolean isBreakdownSymbol();

    /** Writes the changes of the vertex to the repository. */
    void save() throws MTRemoteChangeException;

    /** Freezes the vertex: it can't be moved or resized. */
    void setFrozen(boolean frozen);

    /** Makes this model the symbol's home model. */
    void setOwningSymbol(boolean owning);

    /** Makes the vertex a holder of the vertices placed on it. */
    void setHolder(boolean holder);

    /** Keeps the vertex's proportions when it is resized. */
    void setLockedProportions(boolean locked);

    /** Shows or hides the vertex's label. */
    void setShowLabel(boolean show);
}
