/*
 * Draws an MTLanguage table cell as its title with its locale's icon, after the base renderer has
 * set the cell up; other values keep the base rendering.
 */
package galvovan.language;

import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * An UITableCellRenderer that renders a MTLanguage
 */
public class LanguageTableCellRenderer extends UITableCellRenderer {

    @Override
    public void updateRendererComponent(JLabel aLabel, Object obj) {
        // Base setup runs first, so its styling stays while the text and icon are overwritten for
        // languages.
        super.updateRendererComponent(aLabel, obj);
        if (obj instanceof MTLanguage) {
            final MTLanguage l = (MTLanguage) obj;
            aLabel.setText(l.getTitle());
            aLabel.setIcon(new HiDpiIcon(l.getLocale().getIconURL()));
        }
    }
}
