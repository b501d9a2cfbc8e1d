package se.pelrabex.mt.gui.bubble;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTSymbol;

/**
 * A symbol found for reuse while naming a new symbol, with the icon of its variant.
 */
public class SearchMatch {

    private final MTSymbol symbol;
    private final Icon icon;

    public SearchMatch(MTSymbol symbol, Icon icon) {
        this.symbol = symbol;
        this.icon = icon;
    }

    public MTSymbol getSymbol() {
        return symbol;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return symbol.getTitle();
    }
}
