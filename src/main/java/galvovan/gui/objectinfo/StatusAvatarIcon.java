/*
 * Supplies a always-visible, clickable status icon that shows the signed-in user's 24-pixel
 * avatar. Clicking it opens the account popup centred on the component given by the shell's popup
 * helper, handing over the auth service and the sign-out action. setPopupUtil has to be called
 * before clicked, and the sign-out action stays null until it is set.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.AccountPopup;

import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.ui.Shell;

public class StatusAvatarIcon implements Shell.StatusIcon {

    private final AuthService auth = ExtensionFramework.getService(AuthService.class);
    /**
     * The avatar is fetched once when the object is created and is not refreshed afterwards.
     */
    private final Icon icon = auth.getUserAvatar().icon(UserAvatar.AvatarSize.SIZE_24);
    private Shell.PopupUtil popupUtil;
    private AbstractAction signOutAction = null;

    public AuthService getAuth() {
        return auth;
    }

    /**
     * Sets the action to be performed when the user presses the sign out button.
     */
    public void setSignOutAction(AbstractAction action) {
        signOutAction = action;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * The icon and its visibility never change, so there is nothing to notify listeners about.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // nothing to do
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        // nothing to do
    }

    @Override
    public void setPopupUtil(Shell.PopupUtil popupUtil) {
        this.popupUtil = popupUtil;
    }

    @Override
    public void clicked() {
        // The popup is anchored at the centre of the component; for example, an 80 by 24 component
        // places it at (40, 12).
        AccountPopup.show((JComponent) popupUtil.getComponent(),
                popupUtil.getComponent().getWidth() / 2,
                popupUtil.getComponent().getHeight() / 2,
                auth, signOutAction);
    }
}
