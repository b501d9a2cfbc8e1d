/*
 * Builds the settings dialog as a bar of page buttons on the left, a CardLayout of SettingsPanel
 * pages in the centre, and OK and Cancel below. addPanel registers a page: the page fills in an
 * Action that becomes its bar button, the action is stored on the panel as a client property, and
 * the page's card name is its 1-based position in panels. showPanel marks one action selected,
 * switches the card, and loads the page on first view, with OK disabled until the page reports
 * ready through setSaveEnabled. OK first collects vetoes from every loaded page, then saves every
 * loaded page and closes; Cancel only disposes.
 */
package se.pelrabex.mt.settings;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The application settings: a button for each settings page on the left,
 * the chosen page on the right, and OK and Cancel. The pages are the general
 * settings and the local repository settings.
 */
public class ApplicationSettingsDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final List<SettingsPanel> panels = new ArrayList<>();
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final UIButtonBarContainer buttonBar = new UIButtonBarContainer(true, true);
    private final JButton okButton;

    /**
     * @param parent              the window to show the dialog over
     * @param modal               whether the dialog blocks its parent
     * @param inRepositoryManager true when opened from the repository manager
     * @param reloadStartPage     run when the local repository folder has changed
     */
    public ApplicationSettingsDialog(Frame parent, boolean modal, boolean inRepositoryManager, Runnable reloadStartPage) {
        super(parent, modal);
        setTitle(langBundle.getString("Settings"));

        okButton = new JButton(langBundle.getString("OK"));
        okButton.addActionListener(e -> saveAndClose());
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> dispose());

        // The order of these calls fixes the button order and the card names; the first page added
        // is the one shown on opening.
        addPanel(new GeneralSettings(this));
        addPanel(new LocalRepositorySettingsPanel(this, inRepositoryManager, reloadStartPage));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout());
        content.add(buttonBar, BorderLayout.WEST);
        content.add(cardPanel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);

        // The first page is selected and loaded before pack, so the dialog opens with a button
        // selected and that page's settings read.
        showPanel(panels.get(0));
        pack();
    }

    private void addPanel(SettingsPanel panel) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPanel(panel);
            }
        };
        panel.initButtonAction(action);
        // "iconName" is a plain action key that initButtonAction may set; a value such as "x.png"
        // becomes the small icon loaded from icon:t24/x.png.
        Object iconName = action.getValue("iconName");
        if (iconName != null) {
            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/" + iconName)));
        }
        // The action is kept on its panel under the key Action.class so that showPanel can reach
        // every page's button without a separate map.
        panel.putClientProperty(Action.class, action);
        if (!panel.hasOwnLeftBorder()) {
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        }
        panels.add(panel);
        // The card name is the list size right after adding, so the first page is "1" and the
        // second "2"; showPanel rebuilds the same name as indexOf plus one.
        cardPanel.add(panel, String.valueOf(panels.size()));
        buttonBar.getButtonBar().addButton(action);
    }

    private void showPanel(SettingsPanel panel) {
        for (SettingsPanel p : panels) {
            ((Action) p.getClientProperty(Action.class)).putValue(Action.SELECTED_KEY, p == panel ? Boolean.TRUE : null);
        }
        cards.show(cardPanel, String.valueOf(panels.indexOf(panel) + 1));
        // OK is disabled only before a page's first load; it comes back when the page calls
        // loadCompleted, which the default activate does straight away.
        if (!panel.isLoaded()) {
            setSaveEnabled(false);
            panel.load();
        }
        panel.activate();
    }

    /**
     * Enables OK once the shown page is ready.
     */
    void setSaveEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
    }

    private void saveAndClose() {
        // Every veto is checked before anything is written, so a veto from any page stops all
        // pages from saving; pages never shown are not loaded and are skipped in both loops.
        for (SettingsPanel panel : panels) {
            if (panel.isLoaded() && panel.vetoSave()) {
                return;
            }
        }
        for (SettingsPanel panel : panels) {
            if (panel.isLoaded()) {
                panel.save();
            }
        }
        dispose();
    }
}
