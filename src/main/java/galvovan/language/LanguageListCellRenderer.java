/*
 * Draws an MTLanguage in a list as its title with its locale's icon; any other value is left to
 * the base renderer.
 */
package galvovan.language;

import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * An UIListCellRenderer that renders languages.
 */
public class LanguageListCellRenderer extends UIListCellRenderer {

    @Override
    public void updateRendererComponent(JLabel aLabel, Object obj) {
        if (obj instanceof MTLanguage) {

            final MTLanguage l = (MTLanguage) obj;
            aLabel.setText(l.getTitle());
            aLabel.setIcon(new HiDpiIcon(l.getLocale().getIconURL()));
        } else {
            // Non-language values, such as null, keep the base renderer's handling.
            super.updateRendererComponent(aLabel, obj);
        }
    }
}
