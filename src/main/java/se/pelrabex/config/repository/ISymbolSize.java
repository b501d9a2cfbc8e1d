package se.pelrabex.config.repository;

/**
 * The default size of a symbol (or of its frame) and whether the user may change it.
 */
public interface ISymbolSize {

    int getWidth();

    int getHeight();

    boolean isEditable();
}
