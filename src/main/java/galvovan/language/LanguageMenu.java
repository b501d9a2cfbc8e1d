/*
 * Rebuilds its items each time the popup opens, and on macOS also when the menu is selected. Items
 * are one entry per current language, where choosing one makes it the store's current language,
 * then a separator, the language settings item when allowed, and the hyphenation import item. The
 * two actions are created once and exposed through getters so other components can reuse them.
 */
package galvovan.language;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Language menu.
 */
public class LanguageMenu extends JMenu {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JMenuItem languageSettingsItem;
    private final JMenuItem hyphItem;

    /**
     * Opens a modal LanguageDialog centred on the main frame; setVisible blocks until it closes.
     */
    private final Action languagesAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent aEvt) {
            LanguageDialog dialog = new LanguageDialog(Application.getMainFrame(), true);
            dialog.setLocationRelativeTo(Application.getMainFrame());
            dialog.setVisible(true);
        }
    };

    private final Action hyphAction;

    /**
     * Creates the language menu.
     */
    public LanguageMenu() {
        this.languagesAction.putValue(AbstractAction.NAME, langBundle.getString("LanguageMenu.editLanguages"));

        this.languagesAction.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/environment_edit.png")));
        this.languageSettingsItem = new JMenuItem(this.languagesAction);
        this.hyphAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent aEvt) {
                HyphenationDialog.showDialog();
            }
        };
        this.hyphAction.putValue(AbstractAction.NAME, langBundle.getString("Import_hyphenation_dictionaries..."));
        this.hyphItem = new JMenuItem(this.hyphAction);
        this.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/environment.png")));
    }

    /**
     * Returns the edit languages action.
     *
     * @return the edit languages action.
     */
    public Action getEditLanguagesAction() {
        return languagesAction;
    }

    /**
     * Returns the import hyphenation action.
     *
     * @return the import hyphenation action.
     */
    public Action getImportHyphenationAction() {
        return hyphAction;
    }

    /**
     * Rebuilding on every open keeps the language list in line with the store, and the items exist
     * before the popup is shown.
     */
    @Override
    public void setPopupMenuVisible(boolean b) {
        if (b) {
            this.createMenuItems();
        }

        super.setPopupMenuVisible(b);
    }

    @Override
    public void setSelected(boolean b) {
        // On macOS the items are also rebuilt on selection.
        if (Application.MAC_OS_X && b) {
            this.createMenuItems();
        }
        super.setSelected(b);
    }

    private void createMenuItems() {
        // Clears the previous items so that repeated opening does not duplicate them.
        this.removeAll();
        final MTStore store = ExtensionFramework.getStore();

        for (MTLanguage lang : store.getCurrentLanguages()) {
            this.add(this.createLanguageItem(lang));
        }

        this.addSeparator();

        // The settings item needs a language-enabled configuration, an unlocked current workspace
        // and a user who is an admin or passes the privilege check.
        if (RepositoryConfigurationDudemeister.instance().isLanguage()) {

            if (store.getCurrentWorkspace() != null
                    && !store.getCurrentWorkspace().isLocked()) {

                MTUser user = store.getCurrentUser();

                if (user.isAdmin()
                        || user.hasPrivileges(new MTUserHeader.RepositoryPrivilege[]{
                            MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT,
                            MTUserHeader.RepositoryPrivilege.THROW_OUT})) {
                    this.add(languageSettingsItem);
                }
            }
        }

        // The hyphenation import item is added in every case.
        this.add(this.hyphItem);
    }

    private JMenuItem createLanguageItem(MTLanguage aLanguage) {

        final MTLanguage language = aLanguage;
        final MTStore store = ExtensionFramework.getStore();

        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent aEvent) {
                // Switching only changes the store's current language; the menu is rebuilt on its
                // next opening.
                store.setCurrentLanguage(language);
            }
        };

        action.putValue(Action.NAME, language.getTitle());
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(language.getLocale().getIconURL(24)));
        // SELECTED_KEY is true only for the current language and null for all others.
        action.putValue(Action.SELECTED_KEY, language.equals(store.getCurrentLanguage()) ? true : null);

        // Only the current language becomes a check box item, which shows it as checked; the rest
        // are plain items.
        return (action.getValue(Action.SELECTED_KEY) != null) ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
    }
}
