/*
 * Shows the lists that apply to the current symbol in a ListTabView. The view is filled with the
 * list objects and the current object's ID on each accepted update. Unlike the other list tabs, an
 * empty result hides the tab instead of showing "Empty", and the title carries no count.
 */
package galvovan.gui.objectinfo.listtab;

import galvovan.gui.objectinfo.ObjectInfoModel;
import galvovan.gui.objectinfo.ObjectInfoTab;
import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The Lists tab: the lists that apply to the current symbol, each of which
 * can be opened to show its results.
 */
public class ListTab extends ObjectInfoTab {

    /**
     * Starts with no lists; updateInfo fills it.
     */
    private final ListTabView view = new ListTabView(new ArrayList<>());

    public ListTab(ObjectInfoModel model) {
        super(TabType.Lists, model);
        setLayout(new BorderLayout());
        add(view, BorderLayout.CENTER);
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getLanguageBundle().getString(TabType.Lists.getResourceBundleKey());
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // Returns false, hiding the tab, for non-list data, an empty list or an object that is not
        // a symbol.
        if (!(data instanceof List<?> lists) || lists.isEmpty()
                || getModel().getState() != ObjectInfoModel.State.SYMBOL) {
            return false;
        }
        List<MTList> mtLists = new ArrayList<>();
        for (Object o : lists) {
            // The loader fills this tab with MTList entries.
            mtLists.add((MTList) o);
        }
        // Passes the current object's ID along with the lists.
        view.updateModel(mtLists, getModel().getCurrentObject().getID());
        return true;
    }

    @Override
    public void disableUserInteraction() {
        view.setEnabled(false);
    }
}
