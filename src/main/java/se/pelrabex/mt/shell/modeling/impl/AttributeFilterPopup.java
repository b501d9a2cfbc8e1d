package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Popup with one check box per attribute column; ticking or unticking one shows or hides that column
 * at once.
 */
public class AttributeFilterPopup extends UIPopup {

    private final JPanel entries = new JPanel();

    public AttributeFilterPopup(Window owner) {
        super(owner, false, true);
        entries.setLayout(new BoxLayout(entries, BoxLayout.Y_AXIS));
        entries.setOpaque(false);
        JScrollPane scroll = new JScrollPane(entries);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        content.add(scroll, BorderLayout.CENTER);
        setContentPane(content);
    }

    /**
     * Adds a check box.
     *
     * @param text its text
     * @param selected whether it starts ticked
     * @param onToggle told the new state when the user ticks or unticks it
     */
    public void addEntry(String text, boolean selected, Consumer<Boolean> onToggle) {
        JCheckBox box = new JCheckBox(text, selected);
        box.setOpaque(false);
        box.addActionListener(e -> onToggle.accept(box.isSelected()));
        entries.add(box);
    }

    /** Returns the height the check boxes need. */
    public int getPreferredContentHeight() {
        return entries.getPreferredSize().height;
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
