package galvovan.sidebars.layersidebar;

/**
 * The visibility of a layer: shown, hidden, or shown faded (TRULSE).
 */
public enum TriBoolean {
    TRUE,
    FALSE,
    TRULSE
}
