/*
 * A small panel that chooses a symbol's fill, either the default (null) or a fixed RGB colour.
 * User actions on the checkbox and the colour button go through change, which stores the new value
 * via setTransformer and then fires "transformer". Callers show an existing value with
 * setTransformer, which never fires, so loading a value does not look like an edit.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;

/**
 * Edits the fill of a symbol: the default fill, or a colour of its own. A
 * change fires the property "transformer" with the new transformer, null for
 * the default.
 */
public class ColorTransformerEditor extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JCheckBox defaultBox = new JCheckBox(langBundle.getString("ColorSchemeEditor.default"));
    private final JButton colorButton = new JButton(" ");
    private MTColorTransformer transformer;

    public ColorTransformerEditor() {
        super(new FlowLayout(FlowLayout.LEFT));
        colorButton.setToolTipText(langBundle.getString("ColorTransformerEditor.color"));
        add(defaultBox);
        add(colorButton);
        // Unchecking the default turns the colour currently on the button into an RGB transformer.
        // Before any colour has been shown, that is the button's look-and-feel background.
        defaultBox.addActionListener(e -> {
            if (defaultBox.isSelected()) {
                change(null);
            } else {
                change(new MTRgbColorTransformer(colorButton.getBackground()));
            }
        });
        colorButton.addActionListener(e -> {
            // The chooser returns null on cancel, which leaves the transformer unchanged and fires
            // nothing.
            Color chosen = JColorChooser.showDialog(this, langBundle.getString("ColorTransformerEditor.color"),
                    colorButton.getBackground());
            if (chosen != null) {
                change(new MTRgbColorTransformer(chosen));
            }
        });
        // Starts in the default state with the box checked; the button keeps its own background
        // until a transformer is set.
        setTransformer(null);
    }

    /**
     * Shows a transformer without firing a change.
     *
     * @param transformer the transformer, or null for the default fill
     */
    public void setTransformer(MTColorTransformer transformer) {
        this.transformer = transformer;
        defaultBox.setSelected(transformer == null);
        if (transformer != null) {
            // A transformer that is not plain RGB is shown by what it makes of white, so one that
            // halves brightness shows mid grey.
            colorButton.setBackground(transformer instanceof MTRgbColorTransformer rgb
                    ? rgb.getColor() : transformer.transform(Color.WHITE));
        }
    }

    public MTColorTransformer getTransformer() {
        return transformer;
    }

    /**
     * Stores the value before firing, so listeners that call getTransformer already see the new
     * one.
     */
    private void change(MTColorTransformer newTransformer) {
        MTColorTransformer old = transformer;
        setTransformer(newTransformer);
        firePropertyChange("transformer", old, newTransformer);
    }
}
