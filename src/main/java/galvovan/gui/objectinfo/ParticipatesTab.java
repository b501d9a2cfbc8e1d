/*
 * Shows, for a symbol, the models it is placed in as links that open the model, and puts the
 * number of results found into the tab title. The tab waits for the loader's list and rebuilds its
 * links on every accepted update. addListEnd then appends either an "Empty" label or a link that
 * reloads the full list.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the models the current symbol is placed in; clicking one opens it.
 */
public class ParticipatesTab extends ObjectInfoTab {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private boolean interactive = true;
    /**
     * Count from the last accepted update, shown in the title; it is 0 before the first update.
     */
    private int resultSize;

    public ParticipatesTab(ObjectInfoModel model) {
        super(TabType.Participates, model);
        setLayout(new VerticalLayout(2));
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString(TabType.Participates.getResourceBundleKey()) + " (" + resultSize + ")";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/flowchart.png"));
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // Hides the tab when the data is not a list or the current object is not a symbol; the
        // previous links and count are then left as they were.
        if (!(data instanceof List<?> models) || getModel().getState() != ObjectInfoModel.State.SYMBOL) {
            return false;
        }
        this.resultSize = resultSize;
        // Drops the links of the previous object before building the new ones.
        removeAll();
        for (Object o : models) {
            // The loader fills this tab with model headers.
            MTModelHeader model = (MTModelHeader) o;
            UIHyperlinkLabel link = new UIHyperlinkLabel(model.getTitle());
            link.setIcon(new _DrawableIcon(model.getType(), 16));
            link.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.open(model);
                }
            });
            // The interactive flag is read only when links are built, so disabling affects the
            // links created after it.
            link.setEnabled(interactive);
            add(link);
        }
        // models.size() is at most ObjectInfoLoader.LIMIT when limited; for example, 10 shown out
        // of 25 adds a "show all" link for 25.
        addListEnd(models.size(), resultSize);
        revalidate();
        repaint();
        return true;
    }

    @Override
    public void disableUserInteraction() {
        interactive = false;
    }
}
