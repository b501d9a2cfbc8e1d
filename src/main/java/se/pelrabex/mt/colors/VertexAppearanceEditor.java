package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Edits the appearance of a placed symbol: its fill and its border.
 * {@link #getResult()} is 1 when the user confirmed.
 */
public class VertexAppearanceEditor extends JDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ColorTransformerEditor transformerEditor = new ColorTransformerEditor();
    private final StrokeEditor strokeEditor = new StrokeEditor(true);
    private int result = 0;

    /**
     * @param parent the owner
     * @param modal true for a modal dialog
     * @param vertex the symbol whose appearance is edited
     * @param defaultSize the default size of the symbol's variant
     * @param drawableFactories the factories drawing symbols
     */
    public VertexAppearanceEditor(JFrame parent, boolean modal, MTCompleteVertex vertex, Dimension defaultSize,
            List<DrawableFactory> drawableFactories) {
        super(parent, modal);
        setTitle(vertex.getTitle());
        transformerEditor.setTransformer(vertex.getColorTransformer());
        strokeEditor.setTitle(langBundle.getString("BorderEditor.heading"));
        strokeEditor.setStroke(vertex.getBorderColor(), vertex.getBorderStroke());

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(langBundle.getString("ColorTransformerEditor.color"), transformerEditor);
        tabs.addTab(langBundle.getString("StrokeEditor.title"), strokeEditor);

        JButton ok = new JButton(langBundle.getString("Ok"));
        ok.addActionListener(e -> {
            result = 1;
            dispose();
        });
        JButton cancel = new JButton(langBundle.getString("Cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /**
     * @return 1 if the user confirmed, 0 otherwise
     */
    public int getResult() {
        return result;
    }

    public MTColorTransformer getTransformer() {
        return transformerEditor.getTransformer();
    }

    public BasicStroke getBorderStroke() {
        return strokeEditor.getStroke();
    }

    public Color getBorderColor() {
        return strokeEditor.getColor();
    }
}
