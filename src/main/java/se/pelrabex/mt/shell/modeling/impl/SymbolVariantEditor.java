package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Popup that chooses a new symbol type (one of its variants) for the selected vertices.
 */
public abstract class SymbolVariantEditor extends UIPopup {

    private static final Dimension ICON_SIZE = new Dimension(16, 16);

    private final JList<SymbolVariant> list;

    /**
     * @param view the canvas the popup belongs to
     * @param types the symbol types allowed in the model
     * @param current the variants the vertices have now; a single one is preselected
     * @param icons draws the variants' icons
     */
    public SymbolVariantEditor(Component view, List<SymbolType> types, Set<SymbolVariant> current,
            DrawableIconFactory icons) {
        super(SwingUtilities.getWindowAncestor(view), true, true);
        List<SymbolVariant> variants = new ArrayList<>();
        types.forEach(t -> variants.addAll(t.getVariants()));
        list = new JList<>(variants.toArray(new SymbolVariant[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(Math.min(12, Math.max(1, variants.size())));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                SymbolVariant v = (SymbolVariant) value;
                String name = v.getType().getVariants().size() > 1
                        ? v.getType().getName() + " - " + v.getName() : v.getType().getName();
                super.getListCellRendererComponent(l, name, index, isSelected, cellHasFocus);
                setIcon(icons == null ? null : icons.createDrawableIcon(v, ICON_SIZE));
                return this;
            }
        });
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2) {
                    close(true);
                }
            }
        });
        if (current.size() == 1) {
            list.setSelectedValue(current.iterator().next(), true);
        }
        setContentPane(new JScrollPane(list));
        pack();
    }

    /** Returns the chosen variant, or null. */
    public SymbolVariant getSelectedVariant() {
        return list.getSelectedValue();
    }
}
