/*
 * Fills a vertical list of hyperlinks, one per document symbol in the data, each with the symbol's
 * icon and title. Clicking a link asks the Shell service to edit that symbol. The total count
 * passed to updateInfo is kept for the tab title, and it is passed to addListEnd together with the
 * number of entries shown.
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
 * Lists the documents of the current object: the document symbols placed in
 * a model, or connected to a symbol. Clicking one edits it.
 */
public class DocumentsTab extends ObjectInfoTab {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * This flag is read when the links are built, so disableUserInteraction takes effect on the
     * links of later updateInfo calls.
     */
    private boolean interactive = true;
    /**
     * The total reported by the caller, shown in parentheses in the title. It can differ from the
     * number of links actually listed.
     */
    private int resultSize;

    public DocumentsTab(ObjectInfoModel model) {
        super(TabType.Documents, model);
        setLayout(new VerticalLayout(2));
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString(TabType.Documents.getResourceBundleKey()) + " (" + resultSize + ")";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document.png"));
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // Data that is not a list leaves the previous content in place and reports no info. Each
        // element is expected to be an MTSymbol and is cast directly.
        if (!(data instanceof List<?> documents)) {
            return false;
        }
        this.resultSize = resultSize;
        // Clears the previous object's links before the new ones are added. The revalidate and
        // repaint calls below are needed because components were removed and added.
        removeAll();
        for (Object o : documents) {
            MTSymbol document = (MTSymbol) o;
            UIHyperlinkLabel link = new UIHyperlinkLabel(document.getTitle());
            link.setIcon(new _DrawableIcon(document.getVariant(), 16));
            link.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ExtensionFramework.getService(Shell.class).edit(document, 0, 0, "");
                }
            });
            link.setEnabled(interactive);
            add(link);
        }
        addListEnd(documents.size(), resultSize);
        revalidate();
        repaint();
        return true;
    }

    @Override
    public void disableUserInteraction() {
        interactive = false;
    }
}
