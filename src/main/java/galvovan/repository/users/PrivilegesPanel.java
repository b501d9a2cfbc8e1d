/*
 * Builds a titled, vertically stacked column of tri-state checkboxes, one for each listed
 * repository privilege, and turns the user's choices into add and remove calls that a subclass
 * implements. The constructor creates each box through the private two-argument addPrivilege,
 * which asks the subclass for the box's initial state and whether it may be changed, then records
 * the box in an enum-keyed map. Any toggle sets the edited flag, which fires an "edited" property
 * change. saveChanges then walks the map, calls the abstract add or remove hook for each enabled
 * box, and clears the flag. The subclass hooks run from this constructor, before any field
 * initializers of the subclass itself.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

/**
 * Defines a set of checkboxes that represents available repository
 * privileges that can be set up for an access group or a user.
 *
 */
public abstract class PrivilegesPanel extends JPanel {
    private final ResourceBundle langBundle = Babel.getInstance().
            getLanguageBundle();
    /**
     * An EnumMap iterates in enum declaration order, not insertion order, so getPrivileges and
     * saveChanges visit privileges in that order.
     */
    private final Map<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> map;
    private boolean edited;

    public PrivilegesPanel() {
        // The map must exist before the addPrivilege calls below, because each call puts its
        // checkbox into it.
        this.map = new EnumMap<>(
                MTUserHeader.RepositoryPrivilege.class);

        setLayout(new VerticalLayout());
        final TitledBorder b =  BorderFactory.createTitledBorder(
            langBundle.getString("PrivilegesPanel.title"));
        b.setTitleFont(b.getTitleFont().deriveFont(14f));
        setBorder(b);

        // The order of these calls is the top-to-bottom order on screen. The second argument is a
        // key into the language bundle, and getString throws MissingResourceException if the key
        // is absent.
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_USERS,
            "privilege_manage_users");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW,
            "privilege_manage_maintenance");
        addPrivilege(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT,
            "privilege_edit_language");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS,
            "privilege_manage_lists");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS,
            "privilege_manage_layers");
        addPrivilege(MTUserHeader.RepositoryPrivilege.SNAPSHOT_CREATE,
            "privilege_create_snapshot");
        addPrivilege(MTUserHeader.RepositoryPrivilege.SNAPSHOT_LOCK,
            "privilege_lock_snapshot");
        addPrivilege(MTUserHeader.RepositoryPrivilege.THROW_OUT,
            "privilege_throw_out");
        addPrivilege(MTUserHeader.RepositoryPrivilege.EXPORT_DATA,
            "privilege_export");
        addPrivilege(MTUserHeader.RepositoryPrivilege.PUBLISH,
            "privilege_publish");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS,
            "privilege_fields");
        addPrivilege(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX,
            "privilege_prefix");
        addPrivilege(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED,
            "privilege_edit_approved");

        // Ties THROW_OUT to LANGUAGE_EDIT. Selecting LANGUAGE_EDIT forces THROW_OUT on and locks
        // it, and deselecting clears THROW_OUT and unlocks it. The listener reacts only to later
        // changes, so states set at construction are not linked. Both boxes must already be in the
        // map, or map.get returns null here.
        this.map.get(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT
            ).addItemListener(e -> {
                final UIMultiValueCheckBox throwoutCb = PrivilegesPanel.this.
                    map.get(MTUserHeader.RepositoryPrivilege.THROW_OUT);
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    throwoutCb.setSelected(true);
                    throwoutCb.setEnabled(false);
                } else {
                    throwoutCb.setSelected(false);
                    throwoutCb.setEnabled(true);
                }
                PrivilegesPanel.this.repaint();
            }
        );
    }

    public boolean isEdited() {
        return this.edited;
    }

    /**
     * Component.firePropertyChange drops events whose old and new values are equal. So only a
     * change of the flag notifies listeners: toggling a second box while already edited fires
     * nothing.
     */
    public void setEdited(boolean edited) {
        final boolean old = this.edited;
        this.edited = edited;
        this.firePropertyChange("edited", old, edited);
    }

    /**
     * Package-private hooks for subclasses; the constructor calls isPrivilegeEditable and
     * getInitialState once for each box.
     */
    abstract boolean isPrivilegeEditable(
            MTUserHeader.RepositoryPrivilege priv);

    abstract UIMultiValueCheckBox.State getInitialState(
        MTUserHeader.RepositoryPrivilege priv
    );

    abstract void addPrivilege(MTUserHeader.RepositoryPrivilege priv);

    abstract void removePrivilege(MTUserHeader.RepositoryPrivilege priv);

    /**
     * Collects only boxes in the SELECTED state; INDEFINITE and UNSELECTED boxes are left out, and
     * the list follows enum order.
     */
    public List<MTUserHeader.RepositoryPrivilege> getPrivileges() {
        final List<MTUserHeader.RepositoryPrivilege> list = new ArrayList<>();
        for (final Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry :
                this.map.entrySet()) {
            if (entry.getValue().getState() ==
                    UIMultiValueCheckBox.State.SELECTED) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /**
     * A disabled MANAGE_USERS box gives false even when it is unselected; only an enabled,
     * unselected box counts as removed.
     */
    public boolean isManageUsersRemoved() {
        UIMultiValueCheckBox manageUsers = this.map.
                get(MTUserHeader.RepositoryPrivilege.MANAGE_USERS);
        return manageUsers.isEnabled() && manageUsers.getState() == UIMultiValueCheckBox.State.UNSELECTED;
    }
    
    /**
     * Disabled boxes are skipped, and an INDEFINITE box matches no branch, so mixed accessors keep
     * their own values. For example, with three accessors where two hold a privilege, leaving that
     * box INDEFINITE changes nothing. When LANGUAGE_EDIT is selected, its listener has disabled
     * the THROW_OUT box, so this loop would skip THROW_OUT; it is therefore added explicitly
     * alongside LANGUAGE_EDIT.
     */
    public void saveChanges() {
        for (Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry : this.map.entrySet()) {
            final MTUserHeader.RepositoryPrivilege priv = entry.getKey();
            final UIMultiValueCheckBox cb = entry.getValue();
            if (cb.isEnabled()) {
                if (cb.getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                    removePrivilege(priv);
                } else if (priv == MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT
                    && cb.getState() == UIMultiValueCheckBox.State.SELECTED) {
                    addPrivilege(priv);
                    addPrivilege(MTUserHeader.RepositoryPrivilege.THROW_OUT);
                } else if (cb.getState() == UIMultiValueCheckBox.State.SELECTED){
                    addPrivilege(priv);
                }
            }
        }
        // Clearing the flag after applying lets the next toggle fire "edited" true again.
        setEdited(false);
    }

    /**
     * Private overload, distinct from the abstract one-argument addPrivilege. It only builds and
     * registers a checkbox and does not grant anything.
     */
    private void addPrivilege(final MTUserHeader.RepositoryPrivilege priv,
            final String langKey) {
        final UIMultiValueCheckBox cb = new UIMultiValueCheckBox(
            langBundle.getString(langKey),
            getInitialState(priv)
        );
        cb.setFont(cb.getFont().deriveFont(14f));
        // Boxes the subclass reports as not editable are disabled, which also keeps them out of
        // saveChanges and isManageUsersRemoved.
        cb.setEnabled(isPrivilegeEditable(priv));
        // The edited listener is attached after the initial state is set, so building the box does
        // not mark the panel edited.
        cb.addItemListener(evt -> setEdited(true));
        add(cb);
        this.map.put(priv, cb);
    }
}
