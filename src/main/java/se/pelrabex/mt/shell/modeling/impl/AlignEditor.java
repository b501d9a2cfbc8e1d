/*
 * Builds a popup with one check box per AlignType constant, each enabled only when the model says
 * the selection can be aligned that way. Below a separator sit four check boxes for the lead
 * vertex's label font, label bounds, appearance and border, enabled only when the selection has a
 * lead. The getters read the ticks after the user has chosen.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import galvovan.language.Babel;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModel.AlignType;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Popup that chooses how the selected vertices are aligned to each other, and which of the lead vertex's
 * label font, label bounds, appearance and border they take over.
 */
public abstract class AlignEditor extends UIPopup {

    /**
     * Read once and shared by every instance; box() uses it for the label of every check box.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * EnumMap iterates in AlignType declaration order, so getAlignTypes returns the chosen types
     * in that order, whatever order they were ticked in.
     */
    private final Map<AlignType, JCheckBox> alignBoxes = new EnumMap<>(AlignType.class);
    /**
     * Field initializers run before the constructor body, so these four boxes already exist when
     * the constructor adds them below the separator.
     */
    private final JCheckBox labelFont = box("AlignEditor.labelFont");
    private final JCheckBox labelBounds = box("AlignEditor.labelBounds");
    private final JCheckBox appearance = box("AlignEditor.appearance");
    private final JCheckBox border = box("AlignEditor.border");

    public AlignEditor(DefaultModelingController controller, Selection selection) {
        super(true, true);
        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        for (AlignType type : AlignType.values()) {
            // The label key is built from the constant's name: a constant named X is looked up as
            // "AlignEditor.X".
            JCheckBox b = box("AlignEditor." + type.name());
            b.setEnabled(controller.getModel().canAlignVertices(selection, type));
            alignBoxes.put(type, b);
            content.add(b);
        }
        content.add(new JSeparator());
        // These options copy values from the lead vertex, so without one there is nothing to copy
        // and they are disabled.
        boolean hasLead = selection.getLeadSelection() != null;
        for (JCheckBox b : new JCheckBox[]{labelFont, labelBounds, appearance, border}) {
            b.setEnabled(hasLead);
            content.add(b);
        }
        setContentPane(content);
        pack();
    }

    /** Returns the chosen alignments. */
    public List<AlignType> getAlignTypes() {
        List<AlignType> result = new ArrayList<>();
        alignBoxes.forEach((type, b) -> {
            // A disabled box is left out even if it is ticked, so an alignment the model refused
            // is never returned.
            if (b.isSelected() && b.isEnabled()) {
                result.add(type);
            }
        });
        return result;
    }

    public boolean isAlignLabelFont() {
        return labelFont.isSelected();
    }

    public boolean isAlignLabelBounds() {
        return labelBounds.isSelected();
    }

    public boolean isAlignAppearance() {
        return appearance.isSelected();
    }

    public boolean isAlignBorder() {
        return border.isSelected();
    }

    private static JCheckBox box(String key) {
        // ResourceBundle.getString throws MissingResourceException when the key is missing, so
        // every AlignType constant needs its key in the bundle.
        JCheckBox b = new JCheckBox(langBundle.getString(key));
        b.setOpaque(false);
        return b;
    }
}
