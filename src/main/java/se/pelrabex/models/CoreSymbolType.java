package se.pelrabex.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol type of the core family, such as the activity, with its variants. Each core type is its own
 * group in the toolbar.
 */
public class CoreSymbolType implements SymbolType {

    private final String id;
    private final String name;
    private final List<ModelType> preferredBreakdownTypes;
    private final List<SymbolVariant> variants;

    /**
     * @param id the type identifier, such as ACTIVITY
     * @param name the display name
     * @param preferredBreakdownTypes the model types preferred when a symbol of the type is broken down
     * @param variants the variants as {identifier, name} pairs, the default first; none gives one variant
     *        with the type's own identifier and name
     * @param defaultSizeEditable whether the user may change the default size of its symbols
     */
    public CoreSymbolType(String id, String name, List<ModelType> preferredBreakdownTypes, String[][] variants,
            boolean defaultSizeEditable) {
        this.id = id;
        this.name = name;
        this.preferredBreakdownTypes = List.copyOf(preferredBreakdownTypes);
        List<SymbolVariant> list = new ArrayList<>();
        if (variants.length == 0) {
            list.add(new CoreSymbolVariant(id, name, this, defaultSizeEditable));
        }
        for (String[] variant : variants) {
            list.add(new CoreSymbolVariant(variant[0], variant[1], this, defaultSizeEditable));
        }
        this.variants = Collections.unmodifiableList(list);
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
    public List<SymbolVariant> getVariants() {
        return variants;
    }

    @Override
    public SymbolType getGroupParent() {
        return this;
    }

    @Override
    public List<ModelType> getPreferredBreakdownTypes() {
        return preferredBreakdownTypes;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return id;
    }
}
