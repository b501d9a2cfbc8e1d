package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JEditorPane;

import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows the text of one description (attribute) type of the current symbol.
 * The panel holds one such tab per attribute type of the repository.
 */
public class DescriptionTab extends ObjectInfoTab {

    private final JEditorPane text = new JEditorPane();
    private MTAttributeTypeHeader descriptionType;

    public DescriptionTab(ObjectInfoModel model) {
        super(TabType.Descriptions, model);
        setLayout(new BorderLayout());
        text.setEditable(false);
        text.setOpaque(false);
        add(text, BorderLayout.CENTER);
    }

    /**
     * @param descriptionType the attribute type whose text the tab shows
     */
    public void setDescriptionType(MTAttributeTypeHeader descriptionType) {
        this.descriptionType = descriptionType;
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }

    @Override
    public String getTitle() {
        return descriptionType == null ? "" : descriptionType.getTitle();
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/text.png"));
    }

    /**
     * @param data a map from attribute type UUID to text
     * @return true if the current object has a text of this tab's type
     */
    @Override
    public boolean updateInfo(Object data, int resultSize) {
        if (descriptionType == null || !(data instanceof Map<?, ?> descriptions)) {
            return false;
        }
        Object value = descriptions.get(descriptionType.getUUID());
        if (value == null || value.toString().isBlank()) {
            return false;
        }
        String description = value.toString();
        text.setContentType(description.trim().regionMatches(true, 0, "<html", 0, 5) ? "text/html" : "text/plain");
        text.setText(description);
        text.setCaretPosition(0);
        revalidate();
        return true;
    }

    @Override
    public void disableUserInteraction() {
        text.setEnabled(false);
    }
}
