/*
 * Builds the editing panel for one swimlane symbol type: a header with the type's name and a
 * delete button, and a list of relations from that swimlane to other symbol types. The panel reads
 * its initial relations from a shared SwimlaneSettingsModel, and on each add or remove it updates
 * that model first and then its own list model, so the two stay in step. Adding goes through a
 * popup fed with candidate types from getViableRelationTypes, edge types from getEdgeTypes, and
 * the isRelation and addRelation callbacks. Repository configuration decides whether editing is
 * offered and whether only recommended relations may be chosen.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class SwimlaneSettingPanel extends JPanel {
    
    /**
     * One row of the relation list: the target symbol type, the edge type and which way the edge
     * runs. equals compares all three fields, while hashCode mixes only the symbol and edge types,
     * so entries that differ only in direction share a hash yet stay unequal.
     */
    public static record RelationEntry(SymbolType symbolType, EdgeType edgeType, SwimlaneRelationDirection direction) {
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final RelationEntry other = (RelationEntry) obj;
            if (!Objects.equals(this.symbolType, other.symbolType)) {
                return false;
            }
            if (!Objects.equals(this.edgeType, other.edgeType)) {
                return false;
            }
            return Objects.equals(this.direction, other.direction);
        }

        @Override
        public int hashCode() {
            // Starts at 5 and multiplies by 71 per field, with a null field counting as 0; e.g.
            // field hashes 1 and 2 give (71*5+1)*71+2 = 25278.
            int hash = 5;
            hash = 71 * hash + (this.symbolType != null ? this.symbolType.hashCode() : 0);
            hash = 71 * hash + (this.edgeType != null ? this.edgeType.hashCode() : 0);
            return hash;
        }
        
    }
    
    /**
     * Localized strings for dialogs, tooltips and labels, fetched once when the class loads.
     */
    private static final ResourceBundle langBundle =  Babel.getInstance().getLanguageBundle();

    private final SwimlaneSettingsModel settingsModel;
    /**
     * Rows shown in relationsList; addRelation and removeRelationButtonActionPerformed change it
     * right after the matching settingsModel call.
     */
    private final DefaultListModel<RelationEntry> relationModel = new DefaultListModel<>();
    private final ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    /**
     * The swimlane this panel edits, used as the key for every settingsModel lookup and change.
     */
    private final SymbolType swimlaneType;

    public SymbolType getSwimlaneType() {
        return swimlaneType;
    }

    public void setEvenColor() {
    }

    public void setOddColor() {
    }
    
    /**
     * Hides the three editing buttons; unlike the non-editable path in the constructor, the list
     * stays enabled.
     */
    public void setReadOnly() {
        removeSwimlaneButton.setVisible(false);
        addRelationButton.setVisible(false);
        removeRelationButton.setVisible(false);
    }

    /**
     * Returns the symbol types that may still be offered as relation targets, in the order of
     * helper.getSymbolTypes(). A type is dropped when relations are forced and no relation from
     * this swimlane to it is recommended, when any modeling rule that applies to the swimlane
     * model type rejects it, or when it is already a swimlane or already a target of this
     * swimlane.
     */
    private List<SymbolType> getViableRelationTypes() {
        List<ModelingRules> modelingRules = ExtensionFramework.getServices(ModelingRules.class);
        ModelType swimlaneModelType = helper.getModelType("SWIMLANE_MODEL");
        
        List<SymbolType> result = new ArrayList<>();
        for (SymbolType type : helper.getSymbolTypes()) {
            if (RepositoryConfigurationDudemeister.instance().isRelationsForced()) {
                // only allow relations to types for wich there are defined recommended relations between.
                if(RepositoryConfigurationDudemeister.instance().getRecommendedRelationsBetween(swimlaneType.getID(), type.getID()).isEmpty()) {
                    continue;
                }
            }
            boolean ok = true;
            // Every applicable rule is consulted; one rejection is enough to exclude the type, and
            // a rule that does not apply has no say.
            for (ModelingRules modelingRule : modelingRules) {
                if (modelingRule.applyTo(swimlaneModelType)) { 
                    if(!modelingRule.acceptSymbol(swimlaneModelType, type).isOk()) {
                        ok = false;
                    }
                }
            }
            if (ok) {
                // Checked against the whole model and against this panel's own targets, so a type
                // is never both a swimlane and a target, nor a target twice here.
                if(settingsModel.isSwimlane(type.getID()) || isRelation(type.getID())) {
                    continue;
                }
                result.add(type);
            }
        }
        return result;
    }
    
    /**
     * Matches by ID against this swimlane's targets; getSwimlane gives an empty map for an unknown
     * swimlane, so that case yields false.
     */
    private boolean isRelation(String type) {
        Map<SymbolType, EdgeTypeWithDirection> swimlaneSetting = settingsModel.getSwimlane(swimlaneType);
        if(swimlaneSetting != null) {
            for (SymbolType relation : swimlaneSetting.keySet()) {
                if(relation.getID().equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Callback from the popup. A duplicate target is reported before a swimlane clash, and only
     * when both checks pass is the entry stored in settingsModel, appended to the list and
     * scrolled into view.
     */
    private void addRelation(RelationEntry relationEntry) {
        if (isRelation(relationEntry.symbolType().getID())) {
            JOptionPane.showMessageDialog(this, langBundle.getString("There_is_already_a_relation_defined_for_this_object_type"), "Duplicate relation", JOptionPane.INFORMATION_MESSAGE);
        }
        else if(settingsModel.isSwimlane(relationEntry.symbolType().getID())) {
            JOptionPane.showMessageDialog(this, langBundle.getString("This_object_type_is_already_used_as_a_Swimlane."), langBundle.getString("Object_type_in_use"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            settingsModel.addSwimlaneRelation(swimlaneType, relationEntry);
            relationModel.addElement(relationEntry);
            scrollRelationsToBottom();
        }
    }
    
    /**
     * Deferred with invokeLater so the scroll bar maximum is read after the newly added row has
     * been laid out.
     */
    private void scrollRelationsToBottom() {
        SwingUtilities.invokeLater(() -> relationScrollPane.getVerticalScrollBar().setValue(relationScrollPane.getVerticalScrollBar().getMaximum()));
    }

    /**
     * Replaces the placeholder header text set in initComponents, so it must run after it. Rows
     * appear in the given map's iteration order, which for the HashMap copy from getSwimlane is
     * not insertion order.
     */
    private void setSetting(Map<SymbolType, EdgeTypeWithDirection> setting) {
        swimlaneTypeLabel.setText(swimlaneType.getName());
        swimlaneTypeLabel.setIcon(new _DrawableIcon(swimlaneType, 24));
        
        for (Entry<SymbolType, EdgeTypeWithDirection> entry : setting.entrySet()) {
            relationModel.addElement(new RelationEntry(entry.getKey(), entry.getValue().getEdgeType(), entry.getValue().getDirection()));
        }
    }

    /**
     * Builds an icon-only button with a 4-pixel margin on each side and no border or focus
     * painting, with the listener already attached.
     */
    private JButton createButton(String icon, String tooltip, ActionListener actionListener) {
        JButton button = new JButton();
        button.setIcon(new HiDpiIcon(URLS.createURL(icon)));
        button.setToolTipText(tooltip);
        button.setMargin(new Insets(4, 4, 4, 4));
        button.setSize(new Dimension(26, 26));
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.addActionListener(actionListener);
        return button;
    }

    /**
     * initComponents must come first, because every later step uses the components it creates.
     */
    public SwimlaneSettingPanel(SymbolType swimlaneType, SwimlaneSettingsModel settingsModel) {
        this.swimlaneType = swimlaneType;
        this.settingsModel = settingsModel;
        initComponents();
        setBorder(BorderFactory.createEmptyBorder(5, 5, 20, 5));
        setBackground(Color.WHITE);
        setOpaque(true);
        removeSwimlaneButton.setOpaque(false);
        addRelationButton.setOpaque(false);
        removeRelationButton.setOpaque(false);

        relationsList.setModel(relationModel);
        relationsList.setCellRenderer(new RelationRenderer());
        relationsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Enables removal only once a selection gesture has finished and at least one row is
        // selected.
        relationsList.addListSelectionListener(e -> {
            if(!e.getValueIsAdjusting()) {
                removeRelationButton.setEnabled(relationsList.getSelectedIndices().length > 0);
            }
        });

        setSetting(settingsModel.getSwimlane(swimlaneType));

        // When the configuration forbids editing, the editing buttons are hidden and the list is
        // disabled, so no row can be selected.
        if (!RepositoryConfigurationDudemeister.instance().isSwimlaneSettingsEditable()) {
            removeSwimlaneButton.setVisible(false);
            relationsList.setEnabled(false);
            addRelationButton.setVisible(false);
            removeRelationButton.setVisible(false);
        }
        removeSwimlaneButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/trash.png")));
        removeSwimlaneButton.setBorderPainted(false);
    }

    /**
     * Shows the popup at the horizontal middle of the add button's top edge; candidates are
     * recomputed on each click, so they exclude targets added since.
     */
    private void addRelationButtonActionPerformed(ActionEvent event) {        
        AddRelationPopup addRelationPopup = new AddRelationPopup(getViableRelationTypes(), this::getEdgeTypes, 
                helper.getModelType("SWIMLANE_MODEL"),
                this::isRelation, this::addRelation);
        
        addRelationPopup.show(addRelationButton, addRelationButton.getWidth() / 2, 0);
        
    }
    
    protected JFrame getParentFrame() {
        return Application.getMainFrame();
    }
    
    /**
     * Edge types split for the popup: those the configuration recommends, and the remaining edge
     * types of the swimlane model's family.
     */
    public static record EdgeTypes(List<EdgeType> recommended, List<EdgeType> other) {}
    
    /**
     * FORWARD asks the configuration for swimlane-to-target recommendations, and any other
     * direction asks for target-to-swimlane. If relations are forced and nothing is recommended, a
     * dialog is shown and null is returned. Otherwise other is the family's edge types minus the
     * recommended ones; e.g. family [A, B, C] with recommended [B] gives other [A, C].
     */
    protected EdgeTypes getEdgeTypes(String toType, SwimlaneRelationDirection direction) {
        List<EdgeType> recommended;
        if(SwimlaneRelationDirection.FORWARD.equals(direction)) {
            recommended = RepositoryConfigurationDudemeister.instance().getRecommendedRelationsBetween(swimlaneType.getID(), toType);
        } else {
            recommended = RepositoryConfigurationDudemeister.instance().getRecommendedRelationsBetween(toType, swimlaneType.getID());
        }
        
        if (recommended.isEmpty() && RepositoryConfigurationDudemeister.instance().isRelationsForced()) {
            JOptionPane.showMessageDialog(getParentFrame(),
                    langBundle.getString("There_are_no_possible_relations_defined_between_the_two_chosen_object_types."),
                    langBundle.getString("Not_allowed"), JOptionPane.INFORMATION_MESSAGE);
            return null;
        } 
             
        ModelType modelType = helper.getModelType("SWIMLANE_MODEL");
        // removeAll alters the list it is called on, so it has to run on this copy and not on the
        // family's own list.
        List<EdgeType> all = new ArrayList<>(modelType.getFamily().getEdgeTypes()); // needs a copy
        all.removeAll(recommended);
        return new EdgeTypes(
                recommended,
                all);
    }

    /**
     * Lays out the children with GroupLayout: the type label and delete button share the top row,
     * and the relations label, list and buttons sit below, indented 36 pixels.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        swimlaneTypeLabel = new JLabel();
        relationScrollPane = new JScrollPane();
        relationsList = new JList<>();
        JLabel relationsLabel = new JLabel();
        addRelationButton = createButton("icon:t24/plus.png", langBundle.getString("Add_relation"), this::addRelationButtonActionPerformed);
        removeRelationButton = createButton("icon:t24/trash.png", langBundle.getString("Remove_relation"), this::removeRelationButtonActionPerformed);
        removeSwimlaneButton = new JButton();
        swimlaneTypeLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        swimlaneTypeLabel.setText(langBundle.getString("Role"));
        relationScrollPane.setViewportView(relationsList);
        relationsLabel.setText(langBundle.getString("Relationships_to_objects_in_the_Swimlane"));
        removeRelationButton.setEnabled(false);
        removeRelationButton.addActionListener(this::removeRelationButtonActionPerformed);
        removeSwimlaneButton.addActionListener(this::removeSwimlaneButtonActionPerformed);
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(36, 36, 36)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(relationsLabel, GroupLayout.DEFAULT_SIZE, 401, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(addRelationButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeRelationButton)
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(swimlaneTypeLabel, GroupLayout.PREFERRED_SIZE, 258, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 141, Short.MAX_VALUE)
                        .addComponent(removeSwimlaneButton, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(36, 36, 36)
                        .addComponent(relationScrollPane, 425, 425, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Gives the add and remove buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addRelationButton, removeRelationButton});

        // The list's scroll pane keeps a fixed height of 200 pixels, and any extra vertical space
        // goes to the trailing gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(removeSwimlaneButton)
                    .addComponent(swimlaneTypeLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(relationsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(relationScrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addRelationButton)
                    .addComponent(removeRelationButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * The selection is copied into a list first, so removing rows does not disturb the loop. The
     * model removes by target type alone, while the list removes the row equal in all three
     * fields.
     */
    private void removeRelationButtonActionPerformed(ActionEvent evt) {
        List<RelationEntry> toRemove = relationsList.getSelectedValuesList();
        for (RelationEntry relationEntry : toRemove) {
            settingsModel.removeSwimlaneRelation(swimlaneType, relationEntry.symbolType());
            relationModel.removeElement(relationEntry);
        }
    }

    /**
     * Only updates the model, which notifies its listeners if the type was present; the panel
     * itself stays as it is.
     */
    private void removeSwimlaneButtonActionPerformed(ActionEvent evt) {
        settingsModel.removeSwimlane(swimlaneType);
    }
    
    /**
     * Picks one of two localized format strings by direction and fills it with the target type's
     * name first and the edge type's name second; values that are not a RelationEntry keep the
     * superclass text.
     */
    private static class RelationRenderer extends UIListCellRenderer {

        private static final ResourceBundle langBundle =  Babel.getInstance().getLanguageBundle();
        
        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            super.updateRendererComponent(label, value);
            if(value instanceof RelationEntry) {
            	RelationEntry entry = (RelationEntry) value;
                String text;
                if(SwimlaneRelationDirection.FORWARD.equals(entry.direction())) {
                    text = String.format(langBundle.getString("SwimlaneSettingPanel.RelationListEntryForward"), entry.symbolType().getName(), entry.edgeType().getName()); 
                } else {
                    text = String.format(langBundle.getString("SwimlaneSettingPanel.RelationListEntryReversed"), entry.symbolType().getName(), entry.edgeType().getName()); 
                }
                label.setText(text);
            }
        }
        
    }

    /**
     * Assigned in initComponents, so they are null until the constructor has called it.
     */
    private JButton addRelationButton;
    private JScrollPane relationScrollPane;
    private JList<RelationEntry> relationsList;
    private JButton removeRelationButton;
    private JButton removeSwimlaneButton;
    private JLabel swimlaneTypeLabel;
}
