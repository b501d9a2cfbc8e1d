package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Popup that chooses the type and label of a relation: of a new one between two vertices, or of existing
 * edges. The types the configuration recommends between the two symbol types come first.
 */
public abstract class EdgeEditor extends UIPopup {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final List<EdgeType> types;
    private final List<EdgeType> recommended;
    private final JList<EdgeType> typeList;
    private final JTextField label;
    private final JToggleButton bold = new JToggleButton("B");
    private final JToggleButton italic = new JToggleButton("I");
    /** Edges carry no font of their own here; null means "unchanged". */
    private final Font startFont;
    private Color color;

    /** Edits the type (and, for a single edge, the label) of existing edges. */
    public EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules, Collection<MTCompleteEdge> edges,
            boolean focusTitle, DrawableIconFactory icons) {
        super(true, true);
        MTCompleteEdge first = edges.iterator().next();
        this.types = allowed(edgeTypes, rules, first.getModel().getType());
        this.recommended = types;
        this.startFont = null;
        this.typeList = createList(icons);
        this.label = new JTextField(edges.size() == 1 ? first.getTitle() : "", 20);
        label.setEnabled(edges.size() == 1);
        if (edges.stream().allMatch(e -> e.getType() == first.getType())) {
            typeList.setSelectedValue(first.getType(), true);
        }
        layoutContent();
        if (focusTitle && label.isEnabled()) {
            label.requestFocusInWindow();
        }
    }

    /** Chooses the type and label of a new edge from one vertex to another. */
    public EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules, MTCompleteVertex from,
            MTCompleteVertex to, EdgeType previous, DrawableIconFactory icons) {
        super(true, true);
        List<EdgeType> all = allowed(edgeTypes, rules, from.getModel().getType());
        List<EdgeType> ordered = new ArrayList<>(recommended(all, from, to));
        RepositoryConfiguration conf = ExtensionFramework.getService(RepositoryConfiguration.class);
        if (conf != null && conf.isEdgeRecommendationsForced()) {
            // forced recommendations are all that may be drawn between the two symbol types
            List<String> ids = conf.getRecommendedEdgeTypes(from.getSymbol().getTypeID(), to.getSymbol().getTypeID());
            ordered.removeIf(t -> ids == null || !ids.contains(t.getID()));
            this.recommended = new ArrayList<>(ordered);
        } else {
            this.recommended = new ArrayList<>(ordered);
            all.stream().filter(t -> !ordered.contains(t)).forEach(ordered::add);
        }
        this.types = ordered;
        this.startFont = null;
        this.typeList = createList(icons);
        this.label = new JTextField("", 20);
        EdgeType start = previous != null && types.contains(previous) ? previous
                : recommended.isEmpty() ? null : recommended.get(0);
        if (start != null) {
            typeList.setSelectedValue(start, true);
        }
        layoutContent();
    }

    /**
     * Returns the type a new edge from one vertex to the other gets without asking: the previous type
     * when allowed, else the configuration's default, else the only or first recommended one; null when
     * no type is allowed.
     */
    public static EdgeType getRecommendedType(ModelingModel model, MTCompleteVertex from, MTCompleteVertex to,
            EdgeType previous, DrawableIconFactory icons) {
        List<EdgeType> allowed = new ArrayList<>();
        for (EdgeType t : model.getEdgeTypes()) {
            if (model.canCreateEdge(t, from, to, Collections.emptyList()).isOk()) {
                allowed.add(t);
            }
        }
        if (previous != null && allowed.contains(previous)) {
            return previous;
        }
        RepositoryConfiguration conf = ExtensionFramework.getService(RepositoryConfiguration.class);
        if (conf != null) {
            String def = conf.getDefaultEdgeType(from.getSymbol().getTypeID(), to.getSymbol().getTypeID());
            for (EdgeType t : allowed) {
                if (t.getID().equals(def)) {
                    return t;
                }
            }
        }
        List<EdgeType> rec = recommended(allowed, from, to);
        return rec.isEmpty() ? null : rec.get(0);
    }

    /** Returns the chosen type, or null. */
    public EdgeType getSelectedType() {
        return typeList.getSelectedValue();
    }

    /** Returns the typed label, or null when the label cannot be edited. */
    public String getLabelText() {
        return label.isEnabled() ? label.getText().trim() : null;
    }

    /** Returns the label font with the chosen style, or null when no style was chosen. */
    public Font getSelectedFont() {
        int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
        if (style == 0) {
            return startFont;
        }
        return label.getFont().deriveFont(style);
    }

    /** Returns the chosen label colour, or null. */
    public Color getSelectedColor() {
        return color;
    }

    /** Tells whether no edge type is allowed at all. */
    public boolean isEmpty() {
        return types.isEmpty();
    }

    /** Returns the recommended types, first the configuration's own. */
    public List<EdgeType> getRecommendedTypes() {
        return recommended;
    }

    /**
     * Takes the only recommended type without showing the popup.
     *
     * @return true when it did so (and confirmed), false when the user has to choose
     */
    public boolean autoSelect() {
        if (recommended.size() != 1) {
            return false;
        }
        typeList.setSelectedValue(recommended.get(0), false);
        close(true);
        return true;
    }

    @Override
    protected boolean isInputValid() {
        return getSelectedType() != null;
    }

    private static List<EdgeType> allowed(List<EdgeType> edgeTypes, List<ModelingRules> rules, ModelType modelType) {
        List<EdgeType> result = new ArrayList<>();
        for (EdgeType t : edgeTypes) {
            boolean ok = rules == null || rules.stream()
                    .filter(r -> r.applyTo(modelType))
                    .allMatch(r -> r.acceptRelation(modelType, t).isOk());
            if (ok) {
                result.add(t);
            }
        }
        return result;
    }

    /** The allowed types the configuration recommends between the two symbol types, in its order. */
    private static List<EdgeType> recommended(List<EdgeType> allowed, MTCompleteVertex from, MTCompleteVertex to) {
        RepositoryConfiguration conf = ExtensionFramework.getService(RepositoryConfiguration.class);
        List<String> ids = conf == null ? null
                : conf.getRecommendedEdgeTypes(from.getSymbol().getTypeID(), to.getSymbol().getTypeID());
        if (ids == null || ids.isEmpty()) {
            return allowed;
        }
        List<EdgeType> result = new ArrayList<>();
        for (String id : ids) {
            allowed.stream().filter(t -> t.getID().equals(id)).findFirst().ifPresent(result::add);
        }
        return result.isEmpty() ? allowed : result;
    }

    private JList<EdgeType> createList(DrawableIconFactory icons) {
        JList<EdgeType> list = new JList<>(types.toArray(new EdgeType[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(Math.min(8, Math.max(1, types.size())));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                EdgeType t = (EdgeType) value;
                super.getListCellRendererComponent(l, t.getName(), index, isSelected, cellHasFocus);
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
        return list;
    }

    private void layoutContent() {
        bold.setFont(bold.getFont().deriveFont(Font.BOLD));
        italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
        JButton colorButton = new JButton(langBundle.getString("SymbolBubbleEditor.color"));
        colorButton.addActionListener(e -> {
            setHideable(false);
            Color chosen = JColorChooser.showDialog(this, langBundle.getString("SymbolBubbleEditor.color"), color);
            setHideable(true);
            if (chosen != null) {
                color = chosen;
                label.setForeground(chosen);
            }
        });
        label.addActionListener(e -> close(true));
        JPanel styles = new JPanel();
        styles.setOpaque(false);
        styles.add(bold);
        styles.add(italic);
        styles.add(colorButton);
        JPanel labelRow = new JPanel(new BorderLayout(0, 3));
        labelRow.setOpaque(false);
        labelRow.add(label, BorderLayout.CENTER);
        labelRow.add(styles, BorderLayout.SOUTH);
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setOpaque(false);
        content.add(new JScrollPane(typeList), BorderLayout.CENTER);
        content.add(labelRow, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }
}
