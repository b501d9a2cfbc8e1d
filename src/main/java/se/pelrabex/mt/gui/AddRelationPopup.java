/*
 * A popup for adding a relation to a swimlane. The caller supplies the object types, a lookup of
 * edge types per type ID and direction, a test for types already related, and a consumer for the
 * chosen relation. Types that are already related are left out. Choosing a type or a direction
 * reloads the edge list, with recommended types first and shown in bold. Add is enabled only while
 * both a type and an edge type are selected; it hands a RelationEntry to the consumer and hides
 * the popup.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.SwimlaneSettingPanel.EdgeTypes;
import se.pelrabex.mt.gui.SwimlaneSettingPanel.RelationEntry;

/**
 * A popup to add a relation to a swimlane: pick the object type, the direction and the edge
 * type (recommended ones first, in bold).
 */
public class AddRelationPopup extends JPopupMenu {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * The lookup may return null when no relation is allowed; that case leaves the edge list
     * empty.
     */
    private final BiFunction<String, SwimlaneRelationDirection, EdgeTypes> edgeTypes;
    private final DefaultListModel<SymbolType> typeModel = new DefaultListModel<>();
    private final DefaultListModel<EdgeType> edgeModel = new DefaultListModel<>();
    private final JList<SymbolType> typeList = new JList<>(typeModel);
    private final JList<EdgeType> edgeList = new JList<>(edgeModel);
    private final JRadioButton forward = new JRadioButton(langBundle.getString("AddRelationPopup.forward"), true);
    private final JRadioButton reversed = new JRadioButton(langBundle.getString("AddRelationPopup.reversed"));
    private final JButton addButton = new JButton(langBundle.getString("Add_relation"));
    /**
     * Read by the edge renderer to decide bold; replaced on every reload, and empty while no type
     * is selected.
     */
    private List<EdgeType> recommended = List.of();

    /**
     * @param types the object types that may be related
     * @param edgeTypes the edge types between the swimlane and an object type (by id) in a
     *        direction, or null when none is allowed
     * @param swimlaneModelType the model type of swimlane models
     * @param isRelation whether an object type (by id) is already related
     * @param addRelation takes the chosen relation
     */
    public AddRelationPopup(List<SymbolType> types, BiFunction<String, SwimlaneRelationDirection, EdgeTypes> edgeTypes,
            ModelType swimlaneModelType, Predicate<String> isRelation, Consumer<RelationEntry> addRelation) {
        this.edgeTypes = edgeTypes;
        // Already related types are matched by ID, so each type can be related only once through
        // this popup.
        for (SymbolType type : types) {
            if (!isRelation.test(type.getID())) {
                typeModel.addElement(type);
            }
        }
        typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        typeList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, ((SymbolType) value).getName(), index, isSelected, cellHasFocus);
                // Each type is shown with a 16-pixel icon drawn from the type.
                setIcon(new _DrawableIcon((SymbolType) value, 16));
                return this;
            }
        });
        edgeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        edgeList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, ((EdgeType) value).getName(), index, isSelected, cellHasFocus);
                setIcon(new _DrawableIcon((EdgeType) value, 16));
                // Bold depends on membership in the current recommended list, which uses equals.
                setFont(getFont().deriveFont(recommended.contains(value) ? Font.BOLD : Font.PLAIN));
                return this;
            }
        });
        ButtonGroup directions = new ButtonGroup();
        directions.add(forward);
        directions.add(reversed);

        typeList.addListSelectionListener(e -> {
            // Adjusting events are skipped, so the list is reloaded once per finished selection
            // change.
            if (!e.getValueIsAdjusting()) {
                loadEdgeTypes();
            }
        });
        // The edge types depend on direction, so switching the radio button reloads them for the
        // selected type.
        forward.addActionListener(e -> loadEdgeTypes());
        reversed.addActionListener(e -> loadEdgeTypes());
        // Fires on every change, including the clear at the start of each reload, which keeps the
        // button's state current.
        edgeList.addListSelectionListener(e -> updateAddButton());

        addButton.addActionListener(e -> {
            // Both values are read at click time; the enabled check guarantees neither is null.
            addRelation.accept(new RelationEntry(typeList.getSelectedValue(), edgeList.getSelectedValue(), direction()));
            setVisible(false);
        });
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> setVisible(false));
        // Starts disabled, since nothing is selected yet.
        updateAddButton();

        // Two fixed 200-pixel columns: headings on the first row, the lists 180 pixels high on the
        // second, and the buttons spanning both columns on the third. The ok and cancel tags let
        // MigLayout order the buttons by platform convention.
        JPanel content = new JPanel(new MigLayout("wrap 2, insets 8", "[200!][200!]", "[][grow][]"));
        content.add(new JLabel(langBundle.getString("AddRelationPopup.objectType")));
        content.add(new JLabel(langBundle.getString("AddRelationPopup.relation")));
        content.add(new JScrollPane(typeList), "h 180!, growx");
        JPanel edgePanel = new JPanel(new BorderLayout());
        JPanel directionPanel = new JPanel(new MigLayout("wrap 1, insets 0"));
        directionPanel.add(forward);
        directionPanel.add(reversed);
        edgePanel.add(directionPanel, BorderLayout.NORTH);
        edgePanel.add(new JScrollPane(edgeList), BorderLayout.CENTER);
        content.add(edgePanel, "h 180!, growx");
        content.add(addButton, "span 2, split 2, tag ok");
        content.add(cancelButton, "tag cancel");
        content.setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
    }

    private SwimlaneRelationDirection direction() {
        return forward.isSelected() ? SwimlaneRelationDirection.FORWARD : SwimlaneRelationDirection.REVERSED;
    }

    /**
     * Example: recommended [A] and other [B, C] give the list A, B, C, with A in bold and
     * selected.
     */
    private void loadEdgeTypes() {
        edgeModel.clear();
        recommended = List.of();
        SymbolType type = typeList.getSelectedValue();
        // With no type selected the lookup is not called and the list stays empty.
        EdgeTypes types = type == null ? null : edgeTypes.apply(type.getID(), direction());
        if (types != null) {
            recommended = types.recommended();
            types.recommended().forEach(edgeModel::addElement);
            types.other().forEach(edgeModel::addElement);
            if (!edgeModel.isEmpty()) {
                // Selects the first entry, which is a recommended type whenever any exist, so Add
                // is ready at once.
                edgeList.setSelectedIndex(0);
            }
        }
        updateAddButton();
    }

    private void updateAddButton() {
        // Add is enabled only when both lists have a selection.
        addButton.setEnabled(typeList.getSelectedValue() != null && edgeList.getSelectedValue() != null);
    }
}
