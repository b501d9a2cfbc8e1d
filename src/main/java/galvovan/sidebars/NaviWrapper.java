/*
 * Adapts a Sidebar to the navigation bar panel interface by forwarding its ID, title, icons and
 * focus loss. It builds the panel content once, on first request. Without settings the sidebar's
 * own component is used as is. With settings, that component sits below a right-aligned gear
 * button, which opens an editor dialog. The settings object is fetched again on each click, and
 * edits are saved on OK and discarded on any other close.
 */
package galvovan.sidebars;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows a {@link Sidebar} as a panel of the navigation bar. When the sidebar
 * has settings, its content gets a settings button that edits them.
 */
public class NaviWrapper implements se.pelrabex.mt.ui.navibar.UINaviPanel {

    private final Sidebar sidebar;
    /**
     * Built on the first getContent call and kept afterwards, so later changes to the sidebar's
     * settings do not add or remove the gear button.
     */
    private JComponent content;

    public NaviWrapper(Sidebar sidebar) {
        this.sidebar = sidebar;
    }

    /**
     * @return the ID of the wrapped sidebar
     */
    public String getID() {
        return sidebar.getID();
    }

    @Override
    public String getTitle() {
        return sidebar.getTitle();
    }

    @Override
    public Icon getIcon() {
        return sidebar.getIcon();
    }

    @Override
    public Icon getMediumIcon() {
        return sidebar.getMediumIcon();
    }

    @Override
    public Icon getSmallIcon() {
        return sidebar.getSmallIcon();
    }

    @Override
    public JComponent getContent() {
        if (content == null) {
            JComponent sidebarContent = sidebar.getContent();
            if (sidebar.getSettings() == null) {
                content = sidebarContent;
            } else {
                JPanel panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                // A right-aligned flow layout with zero gaps, plus a 2-pixel empty border, keeps
                // the gear at the top-right corner.
                JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                top.setOpaque(false);
                top.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                JButton settingsButton = new JButton(createSettingsAction());
                // A button with no border and no filled content area shows only its icon.
                settingsButton.setBorderPainted(false);
                settingsButton.setContentAreaFilled(false);
                top.add(settingsButton);
                panel.add(top, BorderLayout.NORTH);
                // When the sidebar has no content, the panel holds only the settings button.
                if (sidebarContent != null) {
                    panel.add(sidebarContent, BorderLayout.CENTER);
                }
                content = panel;
            }
        }
        return content;
    }

    @Override
    public void focusLost() {
        sidebar.focusLost();
    }

    private Action createSettingsAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSettings();
            }
        };
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/gearwheel.png")));
        // The tooltip text comes from the language bundle key "Settings".
        action.putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getLanguageBundle().getString("Settings"));
        return action;
    }

    /**
     * Opens the sidebar's settings editor in a dialog; OK saves them, closing
     * the dialog otherwise discards them.
     */
    private void editSettings() {
        // Fetched again at click time, and it may be null by then, in which case no dialog opens.
        SidebarSettings settings = sidebar.getSettings();
        if (settings == null) {
            return;
        }
        JComponent editor = settings.getEditorComponent();
        UIDialog dlg = new UIDialog(Application.getMainFrame(), true);
        dlg.setTitle(sidebar.getTitle());
        // A one-element array lets the anonymous OK action set a flag that this method reads after
        // the dialog closes.
        boolean[] saved = {false};
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(new AbstractAction(Babel.getInstance().getLanguageBundle().getString("Ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is set before saving, so a save that was started is never followed by a
                // discard.
                saved[0] = true;
                settings.saveSettings(editor);
                dlg.dispose();
            }
        }));
        buttons.add(new JButton(new AbstractAction(Babel.getInstance().getLanguageBundle().getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        }));
        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pane.add(editor, BorderLayout.CENTER);
        pane.add(buttons, BorderLayout.SOUTH);
        dlg.add(pane);
        dlg.pack();
        dlg.setLocationRelativeTo(Application.getMainFrame());
        // The check below relies on this call returning only once the dialog has been disposed.
        dlg.setVisible(true);
        // Cancel or closing the window leaves the flag false, so the editor's changes are
        // discarded.
        if (!saved[0]) {
            settings.discardSettings(editor);
        }
    }
}
