package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A color scheme (color profile): the fills, label colors, borders and lines symbols and edges are drawn
 * with, per symbol variant and edge type. What a scheme does not set is drawn with the type's defaults.
 */
public interface MTColorScheme extends MTColorSchemeHeader {

    /** Sets the color scheme's title. */
    void setTitle(String title);

    /** Returns all settings of the color scheme in its stored (XML) form. */
    String getColorSchemeData();

    /** Replaces all settings of the color scheme by the ones in the given stored form. */
    void setColorSchemeData(String data);

    /** Removes every setting, so everything is drawn with the defaults. */
    void resetToDefaults();

    /** Writes the color scheme to the server. */
    void save();

    /** Returns true when the scheme sets no fill transformer of its own for the variant. */
    boolean isDefaultTransformer(SymbolVariant variant);

    /** Returns the fill transformer of the variant: the scheme's own, else the default. */
    MTColorTransformer getTransformer(SymbolVariant variant);

    /** Sets the fill transformer of the variant. */
    void setTransformer(SymbolVariant variant, MTColorTransformer transformer);

    /** Removes the scheme's own fill transformer of the variant. */
    void removeTransformer(SymbolVariant variant);

    /** Returns true when the scheme sets no label color of its own for the variant. */
    boolean isDefaultLabelTransformer(SymbolVariant variant);

    /** Returns the label color of the variant, or null for the default. */
    Color getLabelColor(SymbolVariant variant);

    /** Sets the label color of the variant. */
    void setLabelColor(SymbolVariant variant, Color color);

    /** Removes the scheme's own label color of the variant. */
    void removeLabelColor(SymbolVariant variant);

    /** Returns the border color of the variant, or null for the default. */
    Color getBorderColor(SymbolVariant variant);

    /** Sets the border color of the variant. */
    void setBorderColor(SymbolVariant variant, Color color);

    /** Removes the scheme's own border color of the variant. */
    void removeBorderColor(SymbolVariant variant);

    /** Returns the border stroke of the variant, or null for the default. */
    BasicStroke getBorderStroke(SymbolVariant variant);

    /** Sets the border stroke of the variant. */
    void setBorderStroke(SymbolVariant variant, BasicStroke stroke);

    /** Removes the scheme's own border stroke of the variant. */
    void removeBorderStroke(SymbolVariant variant);

    /** Returns true when the scheme sets no label color of its own for the edge type. */
    boolean isDefaultLabelTransformer(EdgeType edgeType);

    /** Returns the label color of the edge type, or null for the default. */
    Color getLabelColor(EdgeType edgeType);

    /** Sets the label color of the edge type. */
    void setLabelColor(EdgeType edgeType, Color color);

    /** Removes the scheme's own label color of the edge type. */
    void removeLabelColor(EdgeType edgeType);

    /** Returns the line color of the edge type, or null for the default. */
    Color getStrokeColor(EdgeType edgeType);

    /** Sets the line color of the edge type. */
    void setStrokeColor(EdgeType edgeType, Color color);

    /** Removes the scheme's own line color of the edge type. */
    void removeStrokeColor(EdgeType edgeType);

    /** Returns the line stroke of the edge type, or null for the default. */
    BasicStroke getStroke(EdgeType edgeType);

    /** Sets the line stroke of the edge type. */
    void setStroke(EdgeType edgeType, BasicStroke stroke);

    /** Removes the scheme's own line stroke of the edge type. */
    void removeStroke(EdgeType edgeType);
}
