/*
 * Lets the user choose the permission preset applied to content made under one permission group in
 * one repository, using three mutually exclusive radio buttons. The constructor starts a
 * SwingWorker that writes the group's current permission flags into the model, symbol and
 * external_doc rows for this repository and group. When that worker finishes, the panel hides the
 * progress bar, sets up the remove button, selects the matching option and attaches the radio
 * listeners. Choosing another option asks for confirmation. OK starts a second worker that saves
 * the group, rewrites those rows and lets the model update content while reporting progress to the
 * bar; Cancel restores the previous option.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class PermissionGroupPanel extends javax.swing.JPanel {

    /**
     * The language bundle is read once, when the panel is created, and supplies every visible
     * text.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ServerUsersModel model;
    private final MTPermissionGroup group;
    private final MTStore store;
    /**
     * The repository and group IDs are captured in the constructor and inserted into the update
     * statements that updatePermissions builds.
     */
    private final Long repositoryID;
    private final Long groupID;

    /**
     * The listeners are kept in fields so the same instances can be removed and re-added. They are
     * created only after the initial load succeeds.
     */
    private ItemListener itemListenerWrite;
    private ItemListener itemListenerPrivate;
    private ItemListener itemListenerNoAccess;

    private static final Logger LOG = Logger.getLogger(PermissionGroupPanel.class.getName());

    public PermissionGroupPanel(final ServerUsersModel model, final MTRepository repository, final MTPermissionGroup group, final Action removeAction, final MTStore store) {
        // initComponents must come first, because initUI sets text on the components it creates.
        initComponents();
        this.model = model;
        this.group = group;
        this.store = store;
        this.initUI();

        // Both IDs are assigned before the worker starts, because its background call to
        // updatePermissions reads them.
        repositoryID = repository.getID();
        groupID = group.getID();

        // doInBackground runs off the event thread and performs the database writes; done runs on
        // the event thread and touches only components.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                updatePermissions(group.getPermissions());
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows any background failure as ExecutionException. In that case every
                // step below is skipped: no option is selected, no listeners are attached and the
                // remove button stays hidden, so the panel cannot be edited.
                try {
                    get();
                    updateProgress.setVisible(false);
                    initRemoveButton(removeAction);
                    setSelectedOption(group.getPermissions());
                    // Listeners are attached only after setSelectedOption, so selecting the stored
                    // option does not start an update.
                    createRadioListeners();
                    addRadioListeners();
                } catch (InterruptedException | ExecutionException e) {
                    LOG.log(Level.SEVERE, String.format("Could not update permissions in repository ID %s.", repository.getID()), e);
                }
            }
        }.execute();
    }

    private void initUI() {
        // The "###" placeholder in the translated description becomes the group title in bold. The
        // html wrapper makes the JLabel render the markup and wrap the text.
        final String desc = langBundle.getString("PermGroupPanel.description").replace("###", "<b>" + group.getTitle() + "</b>");
        lblDescription.setText("<html>" + desc + "</html>");

        rbGroupWrite.setText(langBundle.getString("PermGroupPanel.groupWrite"));
        lblGroupWrite.setText(langBundle.getString("PermGroupPanel.groupWriteDesc"));

        rbGroupPrivate.setText(langBundle.getString("PermGroupPanel.groupPrivate"));
        lblGroupPrivate.setText(langBundle.getString("PermGroupPanel.groupPrivateDesc"));

        rbNoAccessControl.setText(langBundle.getString("PermGroupPanel.noAccessControl"));
        lblNoAccessControl.setText(langBundle.getString("PermGroupPanel.noAccessControlDesc"));

        lblAccessNotUpdated.setText("<html><b>" + langBundle.getString("PermGroupPanel.updateAccessControlDesc") + "</b></html>");
    }

    private void createRadioListeners() {
        // Only SELECTED events act. When the button group switches buttons, the previous button
        // fires DESELECTED, and that event is ignored here.
        itemListenerWrite = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateContent(MTPermissions.getGroupWrite());
            }
        };
        itemListenerPrivate = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateContent(MTPermissions.getGroupPrivate());
            }
        };
        itemListenerNoAccess = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateContent(MTPermissions.getNoAccessControl());
            }
        };
    }

    private void addRadioListeners() {
        rbGroupWrite.addItemListener(itemListenerWrite);
        rbGroupPrivate.addItemListener(itemListenerPrivate);
        rbNoAccessControl.addItemListener(itemListenerNoAccess);
    }

    private void removeRadioListeners() {
        rbGroupWrite.removeItemListener(itemListenerWrite);
        rbGroupPrivate.removeItemListener(itemListenerPrivate);
        rbNoAccessControl.removeItemListener(itemListenerNoAccess);
    }

    private void initRemoveButton(final Action removeAction) {
        // A null action hides the button. Otherwise the action's SMALL_ICON is also set explicitly
        // as the button icon.
        if (removeAction != null) {
            buttonRemove.setAction(removeAction);
            buttonRemove.setIcon((Icon) removeAction.getValue(Action.SMALL_ICON));
            buttonRemove.setVisible(true);
        } else {
            buttonRemove.setVisible(false);
        }
    }

    /**
     * Builds a SET clause from six flags, each written as 1 or 0. For example, flags true, true,
     * true, false, true, false give "owner_read = 1, owner_write = 1, group_read = 1, group_write
     * = 0, all_read = 1, all_write = 0".
     */
    private void updatePermissions(final MTPermissions permissions) {
        final String setPermissions = String.format(
                "owner_read = %d, owner_write = %d, group_read = %d, group_write = %d, all_read = %d, all_write = %d",
                (permissions.isOwnerRead() ? 1 : 0), (permissions.isOwnerWrite() ? 1 : 0), (permissions.isGroupRead() ? 1 : 0),
                (permissions.isGroupWrite() ? 1 : 0), (permissions.isAllRead() ? 1 : 0), (permissions.isAllWrite() ? 1 : 0));

        // The same clause is applied to three tables, each limited to rows whose fk_repository and
        // fk_group match this panel, as three separate calls.
        store.runUnsafeSQL(String.format("update model set %s where fk_repository = %s and fk_group = %s;", setPermissions, repositoryID, groupID));
        store.runUnsafeSQL(String.format("update symbol set %s where fk_repository = %s and fk_group = %s;", setPermissions, repositoryID, groupID));
        store.runUnsafeSQL(String.format("update external_doc set %s where fk_repository = %s and fk_group = %s;", setPermissions, repositoryID, groupID));
    }

    /**
     * Locks all three options and the remove button while an update runs, so a second change
     * cannot start mid-update.
     */
    private void setEditable(final boolean editable) {
        rbGroupPrivate.setEnabled(editable);
        rbGroupWrite.setEnabled(editable);
        rbNoAccessControl.setEnabled(editable);
        buttonRemove.setEnabled(editable);
    }

    /**
     * Runs on the event thread from a radio listener, and the modal confirm dialog blocks until
     * the user answers.
     */
    private void updateContent(final MTPermissions permissions) {
        final int result = JOptionPane.showConfirmDialog(this,
                langBundle.getString("PermGroupPanel.updateContentMsg"),
                langBundle.getString("PermGroupPanel.updateContent"),
                JOptionPane.OK_CANCEL_OPTION);

        if (result == JOptionPane.OK_OPTION) {
            // Before the worker starts, the warning label is hidden, the controls are locked and
            // the bar is reset to 0 and shown.
            lblAccessNotUpdated.setVisible(false);
            setEditable(false);
            updateProgress.setValue(0);
            updateProgress.setVisible(true);

            new SwingWorker<Void, Integer>() {
                @Override
                protected Void doInBackground() {
                    // The order is: set and save the group, rewrite the rows, then let the model
                    // update content. The model's progress callback calls publish from the
                    // background thread, and the values reach process on the event thread.
                    group.setPermissions(permissions);
                    group.save();
                    updatePermissions(permissions);
                    model.updateContentPermissions(group, percent -> publish(percent));
                    return null;
                }

                @Override
                protected void process(final List<Integer> chunks) {
                    // A negative value switches the bar to indeterminate, and a value such as 40
                    // makes it determinate at 40. Several values may arrive in one chunk list;
                    // they are applied in order, so the last one wins.
                    chunks.forEach(value -> {
                        if(value >= 0) {
                            updateProgress.setIndeterminate(false);
                            updateProgress.setValue(value);
                        } else {
                            updateProgress.setIndeterminate(true);
                        }
                    });
                }

                @Override
                protected void done() {
                    try {
                        get();

                    } catch (final ExecutionException | InterruptedException ex) {
                        // On failure the selection is cleared and then reset to whatever
                        // group.getPermissions() returns at this point.
                        clearSelected();
                        setSelectedOption(group.getPermissions());
                        LOG.log(Level.SEVERE, String.format("Could not update permissions in repository ID %s.", repositoryID), ex);
                    } finally {
                        // Runs after success and after failure alike, so the bar is always hidden
                        // and the controls unlocked.
                        updateProgress.setVisible(false);
                        setEditable(true);
                    }
                }
            }.execute();
        } else {
            // Temporarily remove listeners to avoid being triggered by setSelected
            removeRadioListeners();
            setSelectedOption(group.getPermissions());
            // The listeners are reattached only after the restore. Otherwise the SELECTED event
            // from restoring the previous option would open the confirm dialog again.
            addRadioListeners();
        }
    }

    /**
     * Only the group-private and no-access-control presets are matched with MTPermissions.equals.
     * Any other combination, including a non-preset one, shows as group writeable.
     */
    private void setSelectedOption(final MTPermissions permissions) {
        if (MTPermissions.equals(permissions, MTPermissions.getGroupPrivate())) {
            rbGroupPrivate.setSelected(true);
        } else if (MTPermissions.equals(permissions, MTPermissions.getNoAccessControl())) {
            rbNoAccessControl.setSelected(true);
        } else {
            rbGroupWrite.setSelected(true);
        }
    }

    /**
     * Leaves none of the three options selected. This fires only DESELECTED events, which the
     * listeners ignore.
     */
    private void clearSelected() {
        buttonGroup1.clearSelection();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Adding the three radio buttons to this ButtonGroup makes them mutually exclusive.
        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        lblDescription = new javax.swing.JLabel();
        rbGroupWrite = new javax.swing.JRadioButton();
        lblGroupWrite = new javax.swing.JLabel();
        lblGroupPrivate = new javax.swing.JLabel();
        lblAccessNotUpdated = new javax.swing.JLabel();
        // The warning label is red and starts hidden; updateContent hides it again when an update
        // begins.
        lblAccessNotUpdated.setForeground(UIColorScheme.PELRABEX_RED);
        lblAccessNotUpdated.setVisible(false);
        rbGroupPrivate = new javax.swing.JRadioButton();
        rbNoAccessControl = new javax.swing.JRadioButton();
        lblNoAccessControl = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        buttonRemove = new javax.swing.JButton();
        updateProgress = new javax.swing.JProgressBar();
        // The remove button and progress bar start hidden. The constructor's worker later decides
        // whether the remove button is shown.
        buttonRemove.setVisible(false);
        updateProgress.setVisible(false);

        // Fonts are derived from each component's own font: the description is 2 points larger,
        // the radios are bold and 1 point larger, and the remove button is 3 points larger.
        lblDescription.setFont(lblDescription.getFont().deriveFont(lblDescription.getFont().getSize() + 2f));
        lblDescription.setHorizontalAlignment(SwingConstants.CENTER);
        // These English texts are placeholders; initUI replaces them with translated strings
        // straight after initComponents.
        lblDescription.setText("<html> Users in the repository can work in any of the permission groups they are members of. Select the permissions to use for models created by users while working in this group.</html>");

        buttonGroup1.add(rbGroupWrite);
        rbGroupWrite.setFont(rbGroupWrite.getFont().deriveFont(rbGroupWrite.getFont().getStyle() | Font.BOLD, rbGroupWrite.getFont().getSize() + 1));
        rbGroupWrite.setText("Group writeable");
        rbGroupWrite.setHorizontalAlignment(SwingConstants.LEFT);

        lblGroupWrite.setHorizontalAlignment(SwingConstants.LEFT);
        lblGroupWrite.setText("Members of the group can edit models, everyone else can only read");

        lblGroupPrivate.setHorizontalAlignment(SwingConstants.LEFT);
        lblGroupPrivate.setText("Models are only accessible to members of the group");

        buttonGroup1.add(rbGroupPrivate);
        rbGroupPrivate.setFont(rbGroupPrivate.getFont().deriveFont(rbGroupPrivate.getFont().getStyle() | Font.BOLD, rbGroupPrivate.getFont().getSize() + 1));
        rbGroupPrivate.setText("Private to group");
        rbGroupPrivate.setHorizontalAlignment(SwingConstants.LEFT);

        buttonGroup1.add(rbNoAccessControl);
        rbNoAccessControl.setFont(rbNoAccessControl.getFont().deriveFont(rbNoAccessControl.getFont().getStyle() | Font.BOLD, rbNoAccessControl.getFont().getSize() + 1));
        rbNoAccessControl.setText("No access control");
        rbNoAccessControl.setHorizontalAlignment(SwingConstants.LEFT);

        lblNoAccessControl.setHorizontalAlignment(SwingConstants.LEFT);
        lblNoAccessControl.setText("Everyone can read and edit models");

        jPanel4.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));

        buttonRemove.setFont(buttonRemove.getFont().deriveFont(buttonRemove.getFont().getSize() + 3f));
        jPanel4.add(buttonRemove);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Lays out a single column with container gaps on both sides, and every component may
        // stretch to full width. lblGroupWrite asks for a preferred width of 615, which drives the
        // column's preferred width.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(
                        jPanel1Layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        jPanel1Layout
                                                .createParallelGroup(Alignment.LEADING)
                                                .addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, 0, java.lang.Short.MAX_VALUE)
                                                .addComponent(lblAccessNotUpdated, GroupLayout.PREFERRED_SIZE, 0, java.lang.Short.MAX_VALUE)
                                                .addComponent(rbGroupWrite, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, java.lang.Short.MAX_VALUE)
                                                .addComponent(lblGroupWrite, javax.swing.GroupLayout.DEFAULT_SIZE, 615, Short.MAX_VALUE)
                                                .addComponent(rbGroupPrivate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, java.lang.Short.MAX_VALUE)
                                                .addComponent(lblGroupPrivate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, java.lang.Short.MAX_VALUE)
                                                .addComponent(rbNoAccessControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, java.lang.Short.MAX_VALUE)
                                                .addComponent(lblNoAccessControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, java.lang.Short.MAX_VALUE)
                                                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, java.lang.Short.MAX_VALUE)
                                                .addComponent(updateProgress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap()));

        // The vertical layout uses fixed gaps: 5 above the 87-high description, 18 between
        // sections and 32 before the remove row. The progress bar prefers 19 and can grow.
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18).addComponent(lblAccessNotUpdated, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                                        .addComponent(rbGroupWrite).addPreferredGap(ComponentPlacement.RELATED).addComponent(lblGroupWrite).addGap(18, 18, 18)
                                        .addComponent(rbGroupPrivate).addPreferredGap(ComponentPlacement.RELATED).addComponent(lblGroupPrivate).addGap(18, 18, 18)
                                        .addComponent(rbNoAccessControl).addPreferredGap(ComponentPlacement.RELATED).addComponent(lblNoAccessControl).addGap(32, 32, 32)
                                        .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                                        .addComponent(updateProgress, GroupLayout.DEFAULT_SIZE, 19, java.lang.Short.MAX_VALUE).addContainerGap()));

        // Only jPanel1 is added to this panel, and all the visible controls sit inside it.
        add(jPanel1);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton buttonRemove;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JLabel lblDescription;
    private javax.swing.JLabel lblGroupPrivate;
    private javax.swing.JLabel lblGroupWrite;
    private javax.swing.JLabel lblNoAccessControl;
    private javax.swing.JLabel lblAccessNotUpdated;
    private javax.swing.JRadioButton rbGroupPrivate;
    private javax.swing.JRadioButton rbGroupWrite;
    private javax.swing.JRadioButton rbNoAccessControl;
    private javax.swing.JProgressBar updateProgress;
    // End of variables declaration//GEN-END:variables
}
