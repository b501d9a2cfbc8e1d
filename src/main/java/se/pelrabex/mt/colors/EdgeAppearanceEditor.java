/*
 * A dialog around a StrokeEditor that edits an edge's line colour and stroke. It starts from the
 * current colour scheme's values for the edge's type. OK sets the result to 1 and disposes the
 * dialog, while Cancel or closing the window leaves it at 0. Callers check getResult and then read
 * getStroke and getStrokeColor, which report the editor's values whether or not the user
 * confirmed.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;

/**
 * Edits the line of an edge: its colour, width and dashing.
 * {@link #getResult()} is 1 when the user confirmed.
 */
public class EdgeAppearanceEditor extends JDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final StrokeEditor strokeEditor = new StrokeEditor(true);
    private int result = 0;

    public EdgeAppearanceEditor(JFrame parent, boolean modal, MTCompleteEdge edge) {
        super(parent, modal);
        setTitle(langBundle.getString("EdgeAppearanceEditor.title"));
        strokeEditor.setTitle(langBundle.getString("EdgeAppearanceEditor.title"));
        // the edge gives no line of its own, so the editor starts from the colour scheme's
        MTColorScheme scheme = ExtensionFramework.getStore().getCurrentRepository().getCurrentColorScheme();
        // Both values come from the current repository's current colour scheme, looked up by the
        // edge's type.
        strokeEditor.setStroke(scheme.getStrokeColor(edge.getType()), scheme.getStroke(edge.getType()));

        JButton ok = new JButton(langBundle.getString("Ok"));
        ok.addActionListener(e -> {
            // The result is set before dispose, so a modal caller returning from setVisible
            // already sees 1.
            result = 1;
            dispose();
        });
        JButton cancel = new JButton(langBundle.getString("Cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(strokeEditor, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK and confirms the dialog.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /**
     * @return 1 if the user confirmed, 0 otherwise
     */
    public int getResult() {
        return result;
    }

    /**
     * Passes the editor's current values through unchanged, so a cancelled dialog still returns
     * whatever was last edited.
     */
    public BasicStroke getStroke() {
        return strokeEditor.getStroke();
    }

    public Color getStrokeColor() {
        return strokeEditor.getColor();
    }
}
