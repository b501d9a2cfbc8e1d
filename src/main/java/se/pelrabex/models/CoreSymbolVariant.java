package se.pelrabex.models;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * One way of drawing a core symbol type, such as the AND variant of the decision.
 */
public class CoreSymbolVariant implements SymbolVariant {

    private final String id;
    private final String name;
    private final SymbolType type;
    private final boolean defaultSizeEditable;

    /**
     * @param id the variant identifier, such as AND
     * @param name the display name
     * @param type the symbol type the variant belongs to
     * @param defaultSizeEditable whether the user may change the default size of its symbols
     */
    public CoreSymbolVariant(String id, String name, SymbolType type, boolean defaultSizeEditable) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.defaultSizeEditable = defaultSizeEditable;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SymbolType getType() {
        return type;
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return defaultSizeEditable;
    }

    @Override
    public String toString() {
        return id;
    }
}
