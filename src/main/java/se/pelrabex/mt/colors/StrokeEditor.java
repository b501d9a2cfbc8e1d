/*
 * Lets the user edit a line's colour, width and dashing through checkboxes, a colour button, a
 * width spinner and a dashed box. setStroke loads a line into the controls while the updating flag
 * is set, so loading neither fires a change nor unticks the default box. Each user edit runs
 * changed(), which rebuilds the colour and stroke from the controls and fires. Callers read the
 * results through getColor and getStroke.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a line: its colour, width and dashing. A change fires the property
 * "custom-stroke"; {@link #getColor()} and {@link #getStroke()} then give the
 * new values, null where the default is kept.
 */
public class StrokeEditor extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JLabel title = new JLabel();
    private final JCheckBox defaultColorBox = new JCheckBox(langBundle.getString("ColorSchemeEditor.default"));
    private final JButton colorButton = new JButton(" ");
    private final JCheckBox defaultStrokeBox = new JCheckBox(langBundle.getString("ColorSchemeEditor.default"));
    /**
     * Width runs from 0.5 to 20.0 in steps of 0.5 and starts at 1.0.
     */
    private final JSpinner width = new JSpinner(new SpinnerNumberModel(1.0, 0.5, 20.0, 0.5));
    private final JCheckBox dashed = new JCheckBox(langBundle.getString("StrokeEditor.dashed"));
    private final boolean strokeDefaultable;
    private boolean colorMandatory;
    private Color color;
    private BasicStroke stroke;
    /**
     * True only inside setStroke, so that control updates made there are not taken as user edits.
     */
    private boolean updating;

    /**
     * @param strokeDefaultable true if the line may be left at its default
     */
    public StrokeEditor(boolean strokeDefaultable) {
        super(new MigLayout("insets 5", "[][grow]"));
        this.strokeDefaultable = strokeDefaultable;
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        add(title, "span 2, wrap");
        add(defaultColorBox);
        add(colorButton, "wrap");
        add(defaultStrokeBox, "wrap");
        add(new JLabel(langBundle.getString("StrokeEditor.width")));
        add(width, "wrap");
        add(dashed, "span 2");
        // When the line may not be left at its default, the box is hidden and changed() ignores
        // it.
        defaultStrokeBox.setVisible(strokeDefaultable);

        defaultColorBox.addActionListener(e -> changed());
        colorButton.addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, title.getText(), colorButton.getBackground());
            if (chosen != null) {
                colorButton.setBackground(chosen);
                defaultColorBox.setSelected(false);
                changed();
            }
        });
        defaultStrokeBox.addActionListener(e -> changed());
        // setStroke's width.setValue also triggers this listener, so the updating check keeps
        // loading a line from unticking the default box.
        width.addChangeListener(e -> {
            if (!updating) {
                defaultStrokeBox.setSelected(false);
            }
            changed();
        });
        dashed.addActionListener(e -> {
            defaultStrokeBox.setSelected(false);
            changed();
        });
        // Starts at the default colour, the default stroke where allowed, width 1 and solid.
        setStroke(null, null);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * @param colorMandatory true if the line must have a colour of its own
     */
    public void setColorMandatory(boolean colorMandatory) {
        this.colorMandatory = colorMandatory;
        defaultColorBox.setVisible(!colorMandatory);
    }

    /**
     * Shows a line without firing a change.
     *
     * @param color its colour, or null for the default
     * @param stroke its stroke, or null for the default
     */
    public void setStroke(Color color, BasicStroke stroke) {
        updating = true;
        this.color = color;
        this.stroke = stroke;
        defaultColorBox.setSelected(color == null);
        // Black is only shown on the button; the colour field stays null until the user picks a
        // colour or unticks the default.
        colorButton.setBackground(color == null ? Color.BLACK : color);
        // A null stroke ticks the default box only when the line may be left at its default.
        defaultStrokeBox.setSelected(stroke == null && strokeDefaultable);
        width.setValue((double) (stroke == null ? 1f : stroke.getLineWidth()));
        dashed.setSelected(stroke != null && stroke.getDashArray() != null);
        updating = false;
    }

    public Color getColor() {
        return color;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    private void changed() {
        if (updating) {
            return;
        }
        // The colour is null only when the default is ticked and a colour is not mandatory;
        // otherwise it is the button colour, which is black if none was ever picked.
        color = defaultColorBox.isSelected() && !colorMandatory ? null : colorButton.getBackground();
        if (strokeDefaultable && defaultStrokeBox.isSelected()) {
            stroke = null;
        } else {
            float w = ((Number) width.getValue()).floatValue();
            // Dash and gap are each four times the width, so a width of 2 gives 8-pixel dashes
            // with 8-pixel gaps.
            stroke = dashed.isSelected()
                    ? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4 * w, 4 * w}, 0f)
                    : new BasicStroke(w);
        }
        // With a null old value, PropertyChangeSupport always fires, so colour-only edits and a
        // null stroke are still reported.
        firePropertyChange("custom-stroke", null, stroke);
    }
}
