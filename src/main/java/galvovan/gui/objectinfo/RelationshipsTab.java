/*
 * Lists the symbols connected to the current symbol by edges as links. Each link is marked with an
 * arrow for the edge's direction and opens the symbol for editing. The order, outgoing first and
 * then by title, comes from the loader's list. The number of results found goes into the tab
 * title, and addListEnd closes the list with "Empty" or a link that shows all.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the symbols the current symbol is connected to by edges, outgoing
 * first; clicking one edits it.
 */
public class RelationshipsTab extends ObjectInfoTab {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private boolean interactive = true;
    /**
     * Result count from the last accepted update, used by getTitle; it starts at 0.
     */
    private int resultSize;

    public RelationshipsTab(ObjectInfoModel model) {
        super(TabType.Relationships, model);
        setLayout(new VerticalLayout(2));
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString(TabType.Relationships.getResourceBundleKey()) + " (" + resultSize + ")";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // Returns false, hiding the tab, unless the data is a list and the current object is a
        // symbol; otherwise the old links stay.
        if (!(data instanceof List<?> relations) || getModel().getState() != ObjectInfoModel.State.SYMBOL) {
            return false;
        }
        this.resultSize = resultSize;
        removeAll();
        for (Object o : relations) {
            // The loader gives this tab Relation records, each holding the other symbol and
            // whether the edge goes out from the current one.
            ObjectInfoLoader.Relation relation = (ObjectInfoLoader.Relation) o;
            MTSymbol symbol = relation.symbol();
            // A right arrow marks an outgoing edge and a left arrow an incoming one, placed before
            // the other symbol's title.
            UIHyperlinkLabel link = new UIHyperlinkLabel((relation.outgoing() ? "\u2192 " : "\u2190 ") + symbol.getTitle());
            // The icon is drawn from the symbol's variant.
            link.setIcon(new _DrawableIcon(symbol.getVariant(), 16));
            link.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clicking passes the related symbol to the Shell service's edit.
                    ExtensionFramework.getService(Shell.class).edit(symbol, 0, 0, "");
                }
            });
            // Applies the interactive flag only to links built after disableUserInteraction.
            link.setEnabled(interactive);
            add(link);
        }
        // relations.size() can be smaller than resultSize when the list was limited, which adds
        // the "show all" link.
        addListEnd(relations.size(), resultSize);
        revalidate();
        repaint();
        return true;
    }

    @Override
    public void disableUserInteraction() {
        interactive = false;
    }
}
