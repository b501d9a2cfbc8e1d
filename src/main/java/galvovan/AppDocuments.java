package galvovan;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The documents of the application (user guide, system requirements,
 * licence agreement), opened in the web browser from the help menus. The
 * title of each document and its address are texts of the language bundle.
 */
public final class AppDocuments {

    private AppDocuments() {
    }

    /**
     * The documents, each with the bundle key of its title (the address has
     * the same key followed by ".URL") and its menu icon.
     */
    public enum AppDocType {

        USER_GUIDE("AppDocuments.userGuide", "book_open.png"),
        SYSTEM_REQUIREMENTS("AppDocuments.systemRequirements", "computer.png"),
        LICENSE_AGREEMENT("AppDocuments.licenseAgreement", "key2.png");

        private final String key;
        private final String icon;

        AppDocType(String key, String icon) {
            this.key = key;
            this.icon = icon;
        }

        /**
         * @return an action that opens the document in the web browser
         */
        public Action getAction() {
            ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
            Action action = new AbstractAction(langBundle.getString(key)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        Desktop.getDesktop().browse(new URI(langBundle.getString(key + ".URL")));
                    } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
                        Logger.getLogger(AppDocuments.class.getName()).log(Level.WARNING, null, ex);
                    }
                }
            };
            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/" + icon)));
            return action;
        }
    }
}
