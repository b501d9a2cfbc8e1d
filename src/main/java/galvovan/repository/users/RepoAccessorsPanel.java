/*
 * Shows and edits the repository privileges of one or more accessors, which may be users, access
 * groups or a mix, and saves right after each edit. The constructor makes the panel editable only
 * when the current user holds MANAGE_USERS on the repository; this also decides whether the remove
 * button appears. An anonymous PrivilegesPanel subclass links the checkboxes to the accessors. Its
 * initial state shows one accessor's own value, or a merged SELECTED, UNSELECTED or INDEFINITE
 * value for several. Its hooks write changes into every accessor, skipping admin users. Each
 * "edited" true event runs save(), which applies the checkboxes to the accessor objects and then
 * hands users and groups to the model separately.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

/**
 * Panel that allows the administrator to edit repository privileges of one or more MTUser
 * instances.
 *
 */
public class RepoAccessorsPanel extends JPanel {


    private final ResourceBundle langBundle = Babel.getInstance().
            getLanguageBundle();
    private final ServerUsersEditor editor;
    private final MTRepository repository;
    /**
     * Held by reference and read by every privilege hook, so its contents decide what each
     * checkbox shows and changes.
     */
    private final List<RepoAccessor> accessors;
    private final PrivilegesPanel privPanel;

    /**
     * Creates new form RepoAccessorsPanel
     */
    public RepoAccessorsPanel(final ServerUsersEditor editor,
                              final MTRepository repository,
                              final List<RepoAccessor> accessors,
                              final Action removeAction) {
        this.editor = editor;
        this.repository = repository;
        this.accessors = accessors;


        // Must run before the button fields below are used, since it creates them.
        initComponents();

        // Hidden because every edit already triggers save through the "edited" listener.
        this.buttonSave.setVisible(false);
        if (removeAction != null) {
            this.buttonRemove.setAction(removeAction);
            this.buttonRemove.setIcon(
                (Icon)removeAction.getValue(Action.SMALL_ICON));
        }
        // Asks whether the signed-in user has MANAGE_USERS on this repository; without it, every
        // checkbox and the remove button are unavailable.
        final boolean editable = getModel().getCurrentUser().hasPrivileges(
            repository,
            new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_USERS});

        this.buttonRemove.setVisible(editable && removeAction != null);
        // PrivilegesPanel's constructor calls the hooks at once, and they read accessors and
        // repository, so those fields must be assigned above this line.
        this.privPanel = createPrivilegesPanel(editable);
        this.panelPrivileges.add(this.privPanel);
        // Only a true value triggers save. saveChanges then resets the flag to false, so the next
        // checkbox change fires again and saves again.
        this.privPanel.addPropertyChangeListener(
            "edited",
            (final PropertyChangeEvent evt) -> {
                if ((Boolean)evt.getNewValue()) {
                    save();
                }
            }
        );
    }

    private ServerUsersModel getModel() {
        return this.editor.getModel();
    }

    private boolean isMultipleAccessors() {
        return this.accessors.size() > 1;
    }

    private boolean isSingleAccessor() {
        return this.accessors.size() == 1;
    }

    /**
     * Throws for an empty list or more than one accessor; it is reached only when isSingleAccessor
     * holds.
     */
    private RepoAccessor getAccessor() {
       if (this.accessors.isEmpty() || this.accessors.size() > 1) {
            throw new IllegalArgumentException(
                "No accessor or more than one user.");
        }
        return this.accessors.iterator().next();
    }

    /**
     * Checkbox changes are written into the accessor objects first, so the model receives the
     * already updated users and groups.
     */
    private void save() {
        this.privPanel.saveChanges();
       // List of Repo accessors can contain both users and groups,
        // so we have to divide them
        final List<MTUser> users = this.accessors.stream()
            .filter(RepoAccessor::isUser)
            .map(RepoAccessor::getUser)
            .collect(Collectors.toList());
        if (!users.isEmpty()){
            getModel().saveUsers(users);
        }
        final List<MTAccessGroup> groups = this.accessors.stream()
            .filter(RepoAccessor::isGroup)
            .map(RepoAccessor::getGroup)
            .collect(Collectors.toList());
        if(!groups.isEmpty()){
            getModel().saveAccessGroups(groups);
        }
    }

    /**
     * Users are checked through their per-repository privileges; groups through their privilege
     * collection.
     */
    private boolean hasPrivilege(final RepoAccessor accessor,
                                 final MTUserHeader.RepositoryPrivilege priv) {
        if (accessor.isUser()) {
            return accessor.getUser().hasPrivileges(this.repository,
                new MTUserHeader.RepositoryPrivilege[]{priv});
        } else {
            return accessor.getGroup().getPrivileges().contains(priv);
        }
    }

    private PrivilegesPanel createPrivilegesPanel(final boolean editable) {
        return new PrivilegesPanel() {
            @Override
            boolean isPrivilegeEditable(
               final MTUserHeader.RepositoryPrivilege priv) {
                // MANAGE_USERS is locked when isRemovingManageUsersPrivilege returns true for this
                // repository and these users and groups; otherwise it follows the general rule
                // below.
                if (MTUserHeader.RepositoryPrivilege.MANAGE_USERS.equals(priv)) {
                    final List<MTUser> users = accessors.stream()
                        .filter(RepoAccessor::isUser)
                        .map(RepoAccessor::getUser)
                        .toList();

                    final List<MTAccessGroup> groups = accessors.stream()
                        .filter(RepoAccessor::isGroup)
                        .map(RepoAccessor::getGroup)
                        .toList();

                    if (getModel().isRemovingManageUsersPrivilege(repository, users, groups)) {
                        return false;
                    }
                }
                // With any group present, editability depends only on the current user's rights.
                // Otherwise at least one non-admin user is needed: two admins give false, while an
                // admin and a non-admin give editable. An empty list gives false.
                if (accessors.stream()
                        .anyMatch(RepoAccessor::isGroup)) {
                    return editable;
                }
                return accessors.stream()
                        .map(RepoAccessor::getUser)
                        .anyMatch(u -> !u.isAdmin()) && editable;
            }
            @Override
            UIMultiValueCheckBox.State getInitialState(
                   final MTUserHeader.RepositoryPrivilege priv) {
                // One accessor gives its own yes or no. For several, all holding gives SELECTED,
                // none gives UNSELECTED, and any mix gives INDEFINITE: three accessors with two
                // holders yield INDEFINITE. An empty list reaches the loop with both flags still
                // true and yields SELECTED.
                if (isSingleAccessor()) {
                    return hasPrivilege(getAccessor(), priv) ?
                        UIMultiValueCheckBox.State.SELECTED :
                        UIMultiValueCheckBox.State.UNSELECTED;
                } else {
                    boolean allSelected = true;
                    boolean allUnselected = true;
                    for (RepoAccessor accessor : accessors){

                        if (hasPrivilege(accessor, priv)) {
                            allUnselected = false;
                        } else {
                            allSelected = false;
                        }
                    }
                    if (allSelected) {
                        return UIMultiValueCheckBox.State.SELECTED;
                    } else if (allUnselected) {
                        return UIMultiValueCheckBox.State.UNSELECTED;
                    } else {
                        return UIMultiValueCheckBox.State.INDEFINITE;
                    }
                }
            }

            @Override
            void addPrivilege(
                    final MTUserHeader.RepositoryPrivilege priv) {
                // Admin users are skipped, so their privileges are never changed here; every group
                // is updated.
                for (final RepoAccessor accessor : accessors) {
                    if (accessor.isUser()) {
                        if (!accessor.getUser().isAdmin()) {
                            accessor.getUser().addPrivilege(repository, priv);
                        }
                    } else {
                        accessor.getGroup().addPrivilege(priv);
                    }
                }
            }

            @Override
            void removePrivilege(
                    final MTUserHeader.RepositoryPrivilege priv) {
                // Mirrors addPrivilege: admin users are left as they are, and each group loses the
                // privilege.
                for (final RepoAccessor accessor : accessors) {
                    if (accessor.isUser()) {
                        if (!accessor.getUser().isAdmin()) {
                            accessor.getUser().removePrivilege(repository, priv);
                        }
                    } else {
                        accessor.getGroup().removePrivilege(priv);
                    }
                }
            }
        };
    }

    
    

    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        panelPrivileges = new JPanel();
        jPanel4 = new JPanel();
        buttonSave = new JButton();
        buttonRemove = new JButton();

        // BorderLayout places the privileges panel, added later without a constraint, in the
        // center so it fills this area.
        panelPrivileges.setLayout(new BorderLayout());

        buttonSave.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        buttonSave.setText("Save");
        buttonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSaveActionPerformed(evt);
            }
        });
        jPanel4.add(buttonSave);

        buttonRemove.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        buttonRemove.setText("Remove");
        // No listener is attached here; the constructor gives this button its action when one is
        // passed in.
        jPanel4.add(buttonRemove);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(panelPrivileges, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addComponent(jPanel4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelPrivileges, GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        add(jPanel1);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the same save as the "edited" listener, although the constructor hides this button.
     */
    private void buttonSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSaveActionPerformed
        save();
    }//GEN-LAST:event_buttonSaveActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonRemove;
    private JButton buttonSave;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JPanel panelPrivileges;
    // End of variables declaration//GEN-END:variables
}
