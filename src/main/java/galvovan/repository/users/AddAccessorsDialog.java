/*
 * Lets the user tick which repositories a list of accessors (users, access groups or permission
 * groups) should belong to, then applies the difference as asynchronous add and remove calls. The
 * constructor briefly installs a loading model and then replaces it with a RepositoriesModel that
 * holds the ticked set. preSelectRepositories records the starting selection and ticks those rows;
 * getAddedRepos and getRemovedRepos diff the current ticks against that baseline, so it must be
 * called before the dialog is confirmed. On confirm, isInputValid may ask for confirmation before
 * onConfirm starts removals and additions together while the shell shows as busy.
 */
package galvovan.repository.users;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class AddAccessorsDialog extends UIPopup {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ServerUsersModel model;
    /**
     * Compared by identity against MTUser, MTAccessGroup and MTPermissionGroup class objects to
     * choose which branch each operation takes.
     */
    private final Class accessorType;
    /**
     * Untyped list whose element type follows accessorType; in the access-group branches its
     * elements are cast to MTGroup.
     */
    private final List accessors;

    protected RepositoriesModel tableModel;
    /**
     * Mirrors the model's "empty" property, i.e. whether no repository is currently ticked;
     * written only by emptyListener.
     */
    private boolean empty = true;
    private boolean saveToPermissions;
    /**
     * Baseline selection used to compute added and removed repositories; stays null until
     * preSelectRepositories is called.
     */
    private Collection<MTRepository> initialSelectedRepositories;
    private JLabel description;
    private JScrollPane jScrollPane1;
    private JTable table;

    public AddAccessorsDialog(ServerUsersModel model, Class accessorType, List accessors, List<MTRepository> repositories) {
        super(true, true);
        this.model = model;
        this.accessorType = accessorType;
        this.accessors = accessors;

        saveToPermissions = accessorType == MTPermissionGroup.class;

        initComponents();

        description.setText(langBundle.getString("ServerUsersAddToRepo.description"));

        // The loading placeholder is replaced before the constructor returns, when setRepositories
        // installs the real model.
        table.setModel(new LoadingModel());
        table.setRowHeight(25);

        setCloseOnValidationError(false);

        setRepositories(repositories);
    }

    @Override
    protected boolean isInputValid() {
        // Collects removed repositories in which the change would strip the manage-users
        // privilege. For users this is checked only when the current user is among the accessors,
        // and only for that user. For access groups each accessor is turned into that repository's
        // access group before checking. Other accessor types fall through and pass.
        Set<MTRepository> losingManageUserIn = new HashSet<>();

        // Check whether the current user is among the accessors being removed
        if (accessorType == MTUser.class && accessors.contains(model.getCurrentUser())) {
            for (MTRepository repository : getRemovedRepos()) {
                if (model.isRemovingManageUsersPrivilege(repository, Set.of(model.getCurrentUser()), Collections.emptySet())) {
                    losingManageUserIn.add(repository);
                }
            }
        } else if (accessorType == MTAccessGroup.class) {
            for (MTRepository repository : getRemovedRepos()) {
                Set<MTAccessGroup> selectedGroups = new HashSet<>();
                for (Object accessor : accessors) {
                    selectedGroups.add(repository.createAccessGroup((MTGroup) accessor));
                }

                if (model.isRemovingManageUsersPrivilege(repository, Collections.emptySet(), selectedGroups)) {
                    losingManageUserIn.add(repository);
                }
            }
        }

        if (!losingManageUserIn.isEmpty()) {
            // Hideability is switched off while the modal confirmation is open and restored as
            // soon as it returns.
            setHideable(false);
            int userChoice = JOptionPane.showConfirmDialog(this, String.format(
                            Babel.getInstance().getLanguageBundle()
                                .getString("RepoAccess.WarningDialog.RemoveManageUsers"),
                            losingManageUserIn.stream().map(MTRepositoryHeader::getTitle)
                                .collect(Collectors.joining(", "))),
                    Babel.getInstance().getLanguageBundle().getString("Warning"), JOptionPane.YES_NO_OPTION);
            setHideable(true);

            // JOptionPane.OK_OPTION and YES_OPTION share the same value, so only a Yes answer
            // accepts; No or closing the prompt rejects.
            return userChoice == JOptionPane.OK_OPTION;
        }

        return true;
    }

    @Override
    protected void onConfirm() {
        // Both operation sets start at once and the method returns without waiting; whenComplete
        // clears the busy state whether the futures succeed or fail.
        Application.getShell().ifPresent(shell -> shell.setBusy(true));
        CompletableFuture.allOf(
                removeRepos(getRemovedRepos()),
                saveToRepos(getAddedRepos())
        ).whenComplete((ignored, error) -> Application.getShell().ifPresent(shell -> shell.setBusy(false)));
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void preSelectRepositories(Collection<MTRepository> preSelectedRepositories) {
        initialSelectedRepositories = preSelectedRepositories;
        tableModel.preSelectRepositories(preSelectedRepositories);
    }

    /**
     * Creates one future per repository for users or access groups; other accessor types add
     * nothing. With no repositories, allOf of an empty array is already complete.
     */
    protected CompletableFuture<Void> saveToRepos(Collection<MTRepository> repositories) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (MTRepository repository : repositories) {
            if (accessorType == MTUser.class) {
                futures.add(model.addUsers(repository, accessors));
            } else if (accessorType == MTAccessGroup.class) {
                futures.add(model.addGroups(repository, accessors));
            }
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Mirrors saveToRepos for removals; in the access-group branch it builds the repository's
     * access group from the first entry of accessors.
     */
    protected CompletableFuture<Void> removeRepos(Collection<MTRepository> repositories) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (MTRepository repository : repositories) {
            if (accessorType == MTUser.class) {
                futures.add(model.removeUsers(repository, accessors));
            } else if (accessorType == MTAccessGroup.class) {
                MTAccessGroup group = repository.createAccessGroup((MTGroup) accessors.get(0));
                futures.add(model.removeGroups(repository, List.of(group)));
            }
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Detaches emptyListener from any previous model so it is not notified by a model that is no
     * longer shown; on the first call from the constructor tableModel is still null.
     */
    private void setRepositories(List<MTRepository> repositories) {
        if (tableModel != null) {
            tableModel.removePropertyChangeListener(emptyListener);
        }

        tableModel = new RepositoriesModel(repositories);

        table.setModel(tableModel);
        // needed so checkbox does not try to shoot for all width
        table.getColumnModel().getColumn(0).setMaxWidth(25);
        // The header of the checkbox column gets a select-all control.
        table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));
        table.getColumnModel().getColumn(1).setCellRenderer(new RepositoryRenderer());

        tableModel.addPropertyChangeListener(emptyListener);
        // With single selection, clicking a row toggles its checkbox in column 0; the min
        // selection index and the selected row are the same row here.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();

                // Skips the interim events fired while the selection is still adjusting, and
                // events where the selection was cleared.
                if (!e.getValueIsAdjusting() && !lsm.isSelectionEmpty()) {
                    if (table.getModel().getValueAt(lsm.getMinSelectionIndex(), 0).equals(false)) {
                        table.getModel().setValueAt(true, table.getSelectedRow(), 0);
                    } else {
                        table.getModel().setValueAt(false, table.getSelectedRow(), 0);
                    }
                }
            }
        });

        // The selection colour equals the normal background, so a clicked row is not highlighted
        // and the checkbox is its only visible state.
        table.setSelectionBackground(table.getBackground());
    }

    /**
     * Ticked repositories not in the baseline. Example: baseline {A, B}, ticked {B, C}, so added
     * is {C}.
     */
    protected Collection<MTRepository> getAddedRepos() {
        return tableModel.getSelected().stream()
                .filter(Predicate.not(initialSelectedRepositories::contains))
                .collect(Collectors.toSet());
    }

    /**
     * Baseline repositories that are now unticked. With baseline {A, B} and ticked {B, C}, removed
     * is {A}.
     */
    protected Collection<MTRepository> getRemovedRepos() {
        return initialSelectedRepositories.stream()
                .filter(tableModel.getUnselected()::contains)
                .collect(Collectors.toSet());
    }

    private class RepositoryRenderer extends UITableCellRenderer {
        /*
         * Shows the repository title in a larger font together with a repository icon.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Only the size changes to 14 points; the font family and style come from the base
            // renderer.
            label.setFont(label.getFont().deriveFont(14f));
            label.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));

            return label;
        }
    }


    /**
     * Builds the widgets with placeholder content: the DefaultTableModel and the English
     * description text are both replaced in the constructor.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        table = new JTable();
        description = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        table.setModel(new DefaultTableModel());
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        jScrollPane1.setViewportView(table);

        description.setFont(new Font("Tahoma", 0, 14));
        description.setText("Select the repositories the selected user(s) should be added to.");

        MigLayout layout = new MigLayout("insets 0");
        getContentPane().setLayout(layout);
        getContentPane().add(description, "gapbottom 20px, wrap");
        getContentPane().add(jScrollPane1, "wrap");

        pack();
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor calls setRepositories.
     */
    private final PropertyChangeListener emptyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("empty".equals(evt.getPropertyName())) {
                empty = (Boolean)evt.getNewValue();
            }
        }
    };

    /**
     * A basic table model that shows a loading message.
     */
    private static class LoadingModel extends AbstractTableModel {

        /**
         * One non-editable cell that shows the localized loading text, with no column header.
         */
        private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return null;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return langBundle.getString("ServerUsersAddToRepo.loading");
        }
    }

    /**
     * Two-column model: column 0 is a Boolean checkbox backed by the selected set, column 1 the
     * repository title. It reports changes in whether anything is ticked through the "empty"
     * property.
     */
    protected static class RepositoriesModel extends AbstractTableModel {

        private final List<MTRepository> repos;
        private final Set<MTRepository> selected = new HashSet<>();
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        public RepositoriesModel(List<MTRepository> repos) {
            if (repos == null)
                throw new IllegalArgumentException("repos can not be null");

            this.repos = repos;
        }

        /**
         * @param preSelectedRepositories selects all the repositories this user exists in
         */
        public void preSelectRepositories(Collection<MTRepository> preSelectedRepositories) {
            // Rows are located by title, so every preselected repository needs a title present in
            // the table; when titles repeat, the lowest row with that title is ticked.
            preSelectedRepositories.forEach(repo -> setValueAt(true, getRowByValue(repo.getTitle()), 0));
        }

        public int getRowByValue(Object value) {
            // Scans from the last row upward and returns the first match found, or -1 when no row
            // has that value in column 1.
            for (int i = getRowCount()-1; i >= 0; i--) {
                if (Objects.equals(getValueAt(i, 1), value)) return i;
            }

            return -1;
        }

        @Override
        public int getRowCount() {
            return repos.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return " ";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Boolean.class;
                case 1:
                    return String.class;
                default:
                    return Object.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column is editable; titles are read-only.
            return (columnIndex == 0);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            MTRepository row = repos.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return isSelected(row);
                case 1:
                    return row.getTitle();
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes to any column except 0 are ignored. PropertyChangeSupport fires nothing when
            // the old and new values are equal, so "empty" is announced only on the first tick or
            // the last untick: ticking row 0 then row 1 fires once, true to false.
            if (columnIndex == 0) {
                boolean oldEmpty = isEmpty();

                MTRepository repo = repos.get(rowIndex);
                boolean checked = ((Boolean)aValue);

                if (checked) {
                    selected.add(repo);
                } else {
                    selected.remove(repo);
                }

                // update all because of select all
                fireTableDataChanged();

                pcs.firePropertyChange("empty", oldEmpty, isEmpty());
            }
        }

        public boolean isSelected(MTRepository repo) {
            return selected.contains(repo);
        }

        public Set<MTRepository> getSelected() {
            // Returns the live internal set, so later ticks show up in any reference already held.
            return selected;
        }

        public Set<MTRepository> getUnselected() {
            // Builds a fresh set of unticked repositories on each call.
            return repos.stream().filter(r -> !selected.contains(r)).collect(Collectors.toSet());
        }

        public boolean isEmpty() {
            return selected.isEmpty();
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }
    }
}
