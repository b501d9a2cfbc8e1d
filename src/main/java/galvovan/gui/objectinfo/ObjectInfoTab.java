package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.UIHyperlinkLabel;

/**
 * A tab of the object information panel: one kind of information about the
 * model or symbol held by the {@link ObjectInfoModel}.
 */
public abstract class ObjectInfoTab extends JPanel {

    private final TabType tabType;
    private final ObjectInfoModel model;

    /**
     * @param tabType the kind of information the tab shows
     * @param model the model holding the current object
     */
    public ObjectInfoTab(TabType tabType, ObjectInfoModel model) {
        this.tabType = tabType;
        this.model = model;
        setOpaque(false);
    }

    public ObjectInfoModel getModel() {
        return model;
    }

    public TabType getTabType() {
        return tabType;
    }

    /**
     * @return true if the tab reads its information from the current object
     *         itself, false if it waits for the {@link ObjectInfoLoader}
     */
    public abstract boolean isPreLoaded();

    /**
     * @return true if the tab offers an edit action
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * Runs the tab's edit action; tabs that are not editable do nothing.
     */
    public void edit() {
    }

    /**
     * Releases what the tab holds once it is removed.
     */
    public void dispose() {
    }

    public abstract String getTitle();

    public abstract Icon getIcon();

    /**
     * Shows the information of the current object.
     *
     * @param data the loaded information, or null for preloaded tabs
     * @param resultSize the number of results found, which may exceed the
     *        number loaded
     * @return true if the tab should be visible
     */
    public abstract boolean updateInfo(Object data, int resultSize);

    /**
     * Turns off the actions of the tab.
     */
    public abstract void disableUserInteraction();

    /**
     * Ends a listing of shown of resultSize entries: "Empty" when nothing is shown, or a link that loads
     * them all when the listing was cut short.
     */
    protected void addListEnd(int shown, int resultSize) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        if (shown == 0) {
            add(new JLabel(langBundle.getString("Empty")));
        } else if (resultSize > shown) {
            UIHyperlinkLabel all = new UIHyperlinkLabel(
                    MessageFormat.format(langBundle.getString("InfoPanel.showAll"), resultSize));
            all.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getModel().reloadTab(getTabType(), false);
                }
            });
            add(all);
        }
    }
}
