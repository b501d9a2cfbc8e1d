package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

/**
 * Edits the colour of a label: the default colour, or one of its own. A
 * change fires the property "color" with the new colour, null for the
 * default.
 */
public class TextColorEditor extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JCheckBox defaultBox = new JCheckBox(langBundle.getString("ColorSchemeEditor.default"));
    private final JButton colorButton = new JButton(" ");
    private Color color;

    public TextColorEditor() {
        super(new FlowLayout(FlowLayout.LEFT));
        colorButton.setToolTipText(langBundle.getString("TextColorEditor.textColor"));
        add(defaultBox);
        add(colorButton);
        defaultBox.addActionListener(e -> change(defaultBox.isSelected() ? null : colorButton.getBackground()));
        colorButton.addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, langBundle.getString("TextColorEditor.textColor"),
                    colorButton.getBackground());
            if (chosen != null) {
                change(chosen);
            }
        });
        setColor(null);
    }

    /**
     * Shows a colour without firing a change.
     *
     * @param color the colour, or null for the default
     */
    public void setColor(Color color) {
        this.color = color;
        defaultBox.setSelected(color == null);
        colorButton.setBackground(color == null ? Color.BLACK : color);
    }

    private void change(Color newColor) {
        Color old = color;
        setColor(newColor);
        firePropertyChange("color", old, newColor);
    }
}
