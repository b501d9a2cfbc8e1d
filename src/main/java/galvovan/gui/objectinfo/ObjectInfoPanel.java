/*
 * Swing container that stacks the object info tabs vertically and rebuilds their order on demand.
 * The fixed tabs are created once in the constructor, each wrapped in a DecoratorTab. Description
 * tabs are created or discarded in reset to match the attribute type headers fetched from the
 * current repository. reset fetches those headers on a SwingWorker background thread and
 * rearranges the children in done on the event thread.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.gui.objectinfo.listtab.ListTab;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * This is the component holding all other tabs.
 */
public class ObjectInfoPanel extends JComponent {

    private ObjectInfoModel model;
    private DecoratorTab titleTab;
    private DecoratorTab propertiesTab;
    private DecoratorTab revisionTab;
    private DecoratorTab participatesTab;
    private DecoratorTab relationsTab;
    private DecoratorTab documentsTab;

    private DecoratorTab listTab;

    /**
     * Holds every tab created, fixed and descriptive, so dispose also reaches tabs that reset has
     * left out of the panel.
     */
    private Collection<ObjectInfoTab> allTabs = new HashSet<ObjectInfoTab>();
    /**
     * Reused across resets; the list is grown or trimmed so its size equals the number of
     * attribute type headers.
     */
    private List<DecoratorTab> descriptionTabs = new ArrayList<DecoratorTab>();

    public ObjectInfoPanel(ObjectInfoModel model) {
        this.model = model;

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setOpaque(false);
        setLayout(new VerticalLayout(10));
        // Dropped on the first reset that completes, because done calls removeAll before it
        // re-adds tabs.
        this.add(Box.createHorizontalStrut(1));

        allTabs.add(titleTab = new DecoratorTab(new TitleTab(model)));
        allTabs.add(propertiesTab = new DecoratorTab(new PropertiesTab(model)));
        allTabs.add(revisionTab = new DecoratorTab(new RevisionTab(model)));
        allTabs.add(participatesTab = new DecoratorTab(new ParticipatesTab(model)));
        allTabs.add(relationsTab = new DecoratorTab(new RelationshipsTab(model)));
        allTabs.add(documentsTab = new DecoratorTab(new DocumentsTab(model)));
        allTabs.add(listTab = new DecoratorTab(new ListTab(model)));
        // The overridden getPreferredSize starts from this fixed size, which keeps the width at 10
        // and only raises the height.
        setPreferredSize(new Dimension(10, 10));
    }

    public ObjectInfoModel getModel() {
        return model;
    }

    public void reset(final List<TabType> visibleTabs) {
        try {
            new SwingWorker<List<MTAttributeTypeHeader>, Object>() {
                @Override
                protected List<MTAttributeTypeHeader> doInBackground() throws Exception {
                    MTRepository repo = ExtensionFramework.getStore().getCurrentRepository();
                    // With no open repository the list is empty, which trims away every
                    // description tab.
                    return repo == null ? new ArrayList<MTAttributeTypeHeader>() : repo.findAttributeTypeHeaders();
                }

                @Override
                protected void done() {
                    try {
                        List<MTAttributeTypeHeader> types = get();

                        removeAll();
                        int descriptionsIndex = -1;
                        for (int i = 0; i < visibleTabs.size(); i++) {
                            TabType type = visibleTabs.get(i);
                            // getTab returns the descriptionTabs list for Descriptions, so the
                            // cast below is applied only to the other types.
                            Object obj = getTab(type);
                            if (type == TabType.Descriptions) {
                                // Since removeAll cleared the panel and Descriptions adds nothing
                                // here, i equals the count of tabs added before it. For [Title,
                                // Descriptions, Documents] with two header types: Title goes to 0,
                                // Documents to 1, and description tabs are inserted at 1 and 2,
                                // giving Title, D1, D2, Documents.
                                descriptionsIndex = i;
                            } else {
                                add((DecoratorTab) obj);
                            }
                        }
                        addDescriptionTabs(types, descriptionsIndex);
                        revalidate();
                        repaint();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ObjectInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ExecutionException ex) {
                        Logger.getLogger(ObjectInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }.execute();
        } catch (MTAccessException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void dispose() {
        for (ObjectInfoTab tab : allTabs) {
            tab.dispose();
        }
    }

    /**
     * Only tabs now added to the panel are affected; tabs that reset left out keep their
     * interaction.
     */
    public void disableUserInteraction() {
        for (Component c : getComponents()) {
            if (c instanceof ObjectInfoTab) {
                ObjectInfoTab tab = (ObjectInfoTab) c;
                tab.disableUserInteraction();
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Sums the visible children plus a 10-pixel gap after each, starting from 10. Two visible
        // children of heights 30 and 40 give 10 + 40 + 50 = 100, and the larger of that and the
        // base height is used.
        int height = 10;
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                height += c.getPreferredSize().height + 10;
            }
        }
        dim.height = Math.max(height, dim.height);
        return dim;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (model.getCurrentObject() == null) {
            g.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
            // Borrows the default font of a new JLabel so the hint matches ordinary label text.
            g.setFont(new JLabel().getFont());
            FontMetrics fm = g.getFontMetrics();
            String text = Babel.getInstance().getLanguageBundle().getString("ObjectInfoPanel.noSelection");
            // Centres the text horizontally; y is the baseline placed at half the panel height.
            int x = (getWidth() - fm.stringWidth(text)) / 2;
            int y = getHeight() / 2;
            g.drawString(text, x, y);
        }

    }

    private void addDescriptionTabs(List<MTAttributeTypeHeader> descriptionTypes, int firstIndex) {
        // Surplus tabs come off the front of the list and are disposed, dropped from allTabs and
        // unsubscribed from the model.
        while (descriptionTabs.size() > descriptionTypes.size()) {
            DecoratorTab tab = descriptionTabs.remove(0);
            tab.dispose();
            allTabs.remove(tab);
            getModel().removeObjectInfoListener(tab);
        }
        while (descriptionTabs.size() < descriptionTypes.size()) {
            DecoratorTab tab = new DecoratorTab(new DescriptionTab(model));
            // New tabs start hidden; nothing in this method makes them visible.
            tab.setVisible(false);
            descriptionTabs.add(tab);
            allTabs.add(tab);
        }

        // Types are matched to tabs by position, so a kept tab may get a different type than on
        // the previous reset.
        for (int i = 0; i < descriptionTypes.size(); i++) {
            ((DescriptionTab) descriptionTabs.get(i).getDelegate()).setDescriptionType(descriptionTypes.get(i));
            add(descriptionTabs.get(i), firstIndex + i);
        }
    }

    private Object getTab(TabType type) {
        switch (type) {
        case Descriptions:
            return descriptionTabs;
        case Documents:
            return documentsTab;
        case Participates:
            return participatesTab;
        case Properties:
            return propertiesTab;
        case Relationships:
            return relationsTab;
        case Revision:
            return revisionTab;
        case Title:
            return titleTab;
        case Lists:
            return listTab;
        default:
            return null;
        }
    }

}
