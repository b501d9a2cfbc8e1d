/*
 * Shows a small account popup with the signed-in user's avatar and email, a button that opens the
 * account page in the desktop browser and, when one is given, a sign-out button. The static show
 * method wraps a new panel in a popup whose confirm, cancel and hide hooks do nothing, sizes it
 * and opens it at the given point. The constructor stacks everything vertically in a centre column
 * between 25-pixel side struts, and the account button builds its target address only when it is
 * clicked.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class AccountPopup extends JPanel {

    public static void show(JComponent parent, int x, int y, AuthService auth, Action signOutAction) {
        UIPopup popup = new UIPopup(false, true) {
            @Override
            protected void onConfirm() {
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };

        AccountPopup content = new AccountPopup(auth, signOutAction);
        popup.add(content);
        // The popup is 30 pixels taller when a sign-out action is present, to leave room for the
        // extra 10-pixel strut and the sign-out button.
        popup.setSize(200, signOutAction != null ? 210 : 180);

        popup.setPreferredArrowDirection(ShapeTools.Direction.BOTTOM);
        popup.show(parent, x, y, true);
    }

    /**
     * Requires auth to supply both an avatar and a user identity, because both are read here while
     * the panel is being built.
     */
    public AccountPopup(AuthService auth, Action signOutAction) {
        this.setLayout(new BorderLayout());

        add(Box.createHorizontalStrut(25), BorderLayout.WEST);
        add(Box.createHorizontalStrut(25), BorderLayout.EAST);

        JPanel inner = new JPanel(new VerticalLayout());
        add(inner, BorderLayout.CENTER);

        inner.add(Box.createVerticalStrut(15));
        JLabel avatar = new JLabel("", JLabel.CENTER);
        avatar.setIcon(auth.getUserAvatar().icon(UserAvatar.AvatarSize.SIZE_48));
        inner.add(avatar);

        inner.add(Box.createVerticalStrut(5));
        JLabel user = new JLabel(auth.getUserIdentity().getEmail(), JLabel.CENTER);
        user.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        inner.add(user);

        inner.add(Box.createVerticalStrut(15));
        inner.add(new JButton(new AbstractAction(Babel.getInstance().getLanguageBundle().getString("galvovan.repository.viewer.accountSettings")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // A browse failure or a malformed address is rethrown unchecked out of the
                    // button's action handler.
                    Desktop.getDesktop().browse(getAccountUri());
                } catch (URISyntaxException | IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }));

        // With a null sign-out action, no button and no strut are added, which matches the shorter
        // popup height chosen in show.
        if (signOutAction != null) {
            inner.add(Box.createVerticalStrut(10));
            inner.add(new JButton(signOutAction));
        }

        inner.add(Box.createVerticalStrut(10));
    }

    /**
     * Uses the host from a system property, or a built-in default when the property is unset or
     * blank, and appends the account path directly; for example, host "h" gives
     * "h/portal/account", so the host should not end in a slash.
     */
    private URI getAccountUri() throws URISyntaxException {
        String portalHost = System.getProperty("se.pelrabex.portalHost");
        if (portalHost == null || portalHost.isBlank()) {
            portalHost = "https://portal.example";
        }
        return new URI(portalHost + "/portal/account");
    }
}
