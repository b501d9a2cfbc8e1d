package se.pelrabex.mt.ui.renderers;

/**
 * Renderer of combo box items, in the style of {@link UIListCellRenderer}.
 */
public class UIComboBoxRenderer extends UIListCellRenderer {
}
