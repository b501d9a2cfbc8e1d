package se.pelrabex.extensions.type;

import java.util.List;
import java.util.Optional;

/**
 * A symbol type, such as an activity, with the variants it can be drawn as.
 */
public interface SymbolType extends Type {

    /** Returns the variants of this symbol type; the first one is the default variant. */
    List<SymbolVariant> getVariants();

    /** Returns the symbol type this type is grouped under in the toolbar (itself when not grouped). */
    SymbolType getGroupParent();

    /** Returns the model types preferred when a symbol of this type is broken down. */
    List<ModelType> getPreferredBreakdownTypes();

    /** Returns the description of the type shown as tool tip, if any. */
    Optional<String> getDescription();
}
