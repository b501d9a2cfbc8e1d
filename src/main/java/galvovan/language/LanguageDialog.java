/*
 * Shows the store's current languages in a two-column table of language and default flag, and lets
 * the user create, edit, remove or mark as default a language through toolbar actions and keyboard
 * shortcuts. Construction builds the components, then the actions, then loads the list in the
 * background. updateModel disables all three actions and the table while loading and re-enables
 * them when the list arrives. The languages field is shared by the table model and the action
 * handlers, which index it by the selected table row, so row order and list order must match.
 * Store writes (save, remove, set default) run off the event thread and refresh the table when
 * they finish.
 */
package galvovan.language;

import galvovan.Application;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A dialog for language properties.
 */
public class LanguageDialog extends UIDialog {

    /**
     * Localized strings for the title, tooltips, column names and messages; one bundle shared by
     * all instances.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Languages shown in the table, in row order; null until the first background load finishes,
     * which is why the model is only created after this is assigned.
     */
    private List<MTLanguage> languages;
    /**
     * Replaced with a fresh instance on every load, so it always reads the current languages list.
     */
    private LanguageTableModel model;
    /**
     * Store captured when the dialog is created; edit and remove compare against its current
     * language.
     */
    private final MTStore store = ExtensionFramework.getStore();
    private Action createLanguageAction;
    private Action removeLanguageAction;
    private Action editLanguageAction;
    private JButton closeButton;
    private JScrollPane jScrollPane1;
    private JTable languageTable;
    /**
     * Declared as JToolBar but created as a UIToolBar, which createActions depends on when it
     * casts it.
     */
    private JToolBar tbRight;

    /**
     * Constructs a dialog when given parent frame and modality.
     *
     * @param aParent the parent frame
     * @param aModal the modality
     */
    public LanguageDialog(Frame aParent,
            boolean aModal) {
        super(aParent, aModal);
        // Order matters: createActions casts tbRight and uses the root pane, so the components
        // must exist first, and updateModel touches the actions, so they must exist before it
        // runs.
        initComponents();
        createActions();
        setTitle(langBundle.getString("Languages"));
        updateModel();
    }

    private void updateModel() {
        // Re-applied on every reload so no action can work on a list that is being replaced; the
        // load re-enables create, and the selection listener re-enables edit and remove.
        createLanguageAction.setEnabled(false);
        removeLanguageAction.setEnabled(false);
        editLanguageAction.setEnabled(false);
        languageTable.setEnabled(false);

        // Fetches the current languages on a worker thread; done() runs on the event thread, where
        // the table and actions may be updated.
        SwingWorker<List<MTLanguage>, Object> swingWorker =
                new SwingWorker<>() {
                    @Override
                    protected List<MTLanguage> doInBackground() throws Exception {
                        return ExtensionFramework.getStore().getCurrentLanguages();
                    }

                    @Override
                    protected void done() {
                        try {
                            // get() rethrows a failure from doInBackground as ExecutionException,
                            // which is only logged; in that case the actions and table stay
                            // disabled.
                            languages = get();
                            // Create is enabled at once, while edit and remove wait for a row to
                            // be selected.
                            createLanguageAction.setEnabled(true);
                            languageTable.setEnabled(true);
                            model = new LanguageTableModel();
                            languageTable.setModel(model);
                            // Column 1 holds the default-language checkbox; capping it at 150
                            // pixels leaves the remaining width to the name column.
                            languageTable.getColumnModel().getColumn(1).setMaxWidth(150);
                            languageTable.getColumnModel().getColumn(1).setPreferredWidth(150);
                            // Column 0 reports MTLanguage as its class, so this renderer draws
                            // those cells with title and icon.
                            languageTable.setDefaultRenderer(MTLanguage.class, new LanguageTableCellRenderer());
                            // Single selection keeps getSelectedRow meaning the one language that
                            // edit and remove act on.
                            languageTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                            languageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                                @Override
                                public void valueChanged(ListSelectionEvent e) {
                                    int index = languageTable.getSelectedRow();
                                    // Removal needs both a selected row and at least two
                                    // languages; for example, with one row selected only edit is
                                    // enabled.
                                    removeLanguageAction.setEnabled(model.getRowCount() > 1 && index != -1);
                                    // An index of -1 means no row is selected.
                                    editLanguageAction.setEnabled(index != -1 ? true : false);
                                }
                            });
                            model.fireTableDataChanged();
                        } catch (InterruptedException ex) {
                            Logger.getLogger(LanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ExecutionException ex) {
                            Logger.getLogger(LanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                };

        swingWorker.execute();
    }

    /**
     * Blocked while the binder has unsaved changes. Otherwise CreateLanguageDialog collects name,
     * locale, hyphenation and a source language, a new language is created in the current
     * repository, and it is saved on a separate thread copying from the source.
     */
    private void createNewLanguage() {

        // The cast requires the main frame's binder to be a BinderImpl; any other type throws
        // ClassCastException.
        if (((BinderImpl) Application.getMainFrame().getBinder()).hasUnsavedChanges()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("A_new_language_cannot_be_created_while_there_are_unsaved_changes"),
                    langBundle.getString("Unsaved_changes"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        CreateLanguageDialog dialog = new CreateLanguageDialog(this, true, languages);
        dialog.setLocationRelativeTo(Application.getMainFrame());

        if (dialog.showDialog() == JOptionPane.OK_OPTION) {
            String title = dialog.getLanguageName();
            MTLocale locale = dialog.getLanguageLocale();
            // No dictionary is stored when hyphenation is switched off.
            String hyph = dialog.isHyphenated() ? dialog.getHyphenationDictionary() : null;
            // Only the ID is kept; the matching object is looked up again from the store below.
            long copyFromID = dialog.getCopyFromLanguage().getID();

            MTStore store = ExtensionFramework.getStore();
            final MTLanguage language = store.getCurrentRepository().createLanguage();
            language.setTitle(title);
            language.setLocale(locale);
            language.setHyphenationDictionary(hyph);
            // Fallback source if no language in the store has copyFromID.
            MTLanguage l = store.getCurrentLanguage();

            // The loop does not stop at a match, so with duplicate IDs the last one wins.
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (lang.getID() == copyFromID) {
                    l = lang;
                }
            }

            final MTLanguage copyFrom = l;
            // Passed to save as its progress target; its Runnable reloads the table through
            // updateModel.
            final CreateLanguageProgress progress = new CreateLanguageProgress(this, true,
                    new Runnable() {
                @Override
                public void run() {
                    updateModel();
                }
            });

            // A plain thread keeps the save off the event thread; this method returns without
            // waiting for it.
            new Thread() {
                @Override
                public void run() {
                    language.save(progress, copyFrom);
                }
            }.start();
        }
    }

    private void editLanguage() {
        // The row index maps straight to the list index because the model reads rows from this
        // same list without sorting.
        final MTLanguage lang = languages.get(languageTable.getSelectedRow());
        CreateLanguageDialog dialog = new CreateLanguageDialog(this, true, languages);
        dialog.setLocationRelativeTo(Application.getMainFrame());
        if (dialog.showDialogForEditing(lang) == JOptionPane.OK_OPTION) {
            // The object is changed before saving, so the table already shows the new values while
            // the save runs.
            lang.setTitle(dialog.getLanguageName());
            lang.setLocale(dialog.getLanguageLocale());
            lang.setHyphenationDictionary(dialog.isHyphenated() ? dialog.getHyphenationDictionary() : null);

            final DefaultProgressBarMediator progressBar = new DefaultProgressBarMediator();
            ProgressBarDialog.createDialog(progressBar);
            // Saves on a worker thread behind an indeterminate progress dialog, then refreshes the
            // table in done().
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    progressBar.setDialogTitle(langBundle.getString("Edit_language"));
                    progressBar.setProgressText(langBundle.getString("Applying_changes..."));
                    progressBar.setIndeterminate(true);
                    progressBar.showDialog();
                    lang.save();
                    progressBar.hideDialog(true);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // When the edited language is the current one, it is set again as current
                        // in the store.
                        if (lang.equals(store.getCurrentLanguage())) {
                            store.setCurrentLanguage(lang);
                        }
                        model.fireTableDataChanged();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Refuses the current language, the default language, and any removal while there are unsaved
     * changes, each with its own message. After confirmation it closes all binder pages and
     * removes the language on a worker thread.
     */
    private void removeLanguage() {
        final MTLanguage lang = languages.get(languageTable.getSelectedRow());
        if (lang.equals(store.getCurrentLanguage())) {
            JOptionPane.showMessageDialog(this, langBundle.getString("The_current_language_can_not_be_removed."),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (lang.isDefaultLanguage()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("Cannot_remove_the_default_language"),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (((BinderImpl) Application.getMainFrame().getBinder()).hasUnsavedChanges()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("A_language_cannot_be_removed_while_there_are_unsaved_changes"),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Only a return value of 1 counts as confirmation; anything else leaves everything
        // unchanged.
        int result = RemoveDialog.showDialog(this, langBundle.getString("Remove_language"),
                langBundle.getString("Remove_Language_Message") + " \"" + lang.getTitle() + "\"?", false);
        if (result == 1) {
            // All open pages are closed before removal starts.
            Application.getMainFrame().getBinder().closeAllPages(false, null);
            final DefaultProgressBarMediator progressBar = new DefaultProgressBarMediator();
            ProgressBarDialog.createDialog(progressBar);
            new SwingWorker<Boolean, Void>() {

                @Override
                protected Boolean doInBackground() throws Exception {
                    try {
                        progressBar.setDialogTitle(langBundle.getString("Removing_language"));
                        progressBar.setProgressText(langBundle.getString("Removing_language_entries..."));
                        progressBar.setIndeterminate(true);
                        progressBar.showDialog();
                        return lang.remove();
                    } finally{
                        progressBar.hideDialog(true);
                    }
                }

                @Override
                protected void done() {
                    try {
                        // The row is dropped only when remove reports true; on false the list and
                        // table stay as they were.
                        if (get()) {
                            // Removing from the shared list shifts later rows up, which keeps
                            // model rows and list indices aligned.
                            languages.remove(lang);
                            model.fireTableDataChanged();
                        }
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    } catch (ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    private void createActions() {
        // The cast holds because initComponents creates tbRight as a UIToolBar, which provides
        // addTop.
        UIToolBar toolBar = (UIToolBar) tbRight;
        // Icon-only buttons: the name is empty and the tooltip carries the text.
        createLanguageAction = new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createNewLanguage();
            }
        };
        createLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Create_new_language..."));
        // Stays disabled until updateModel's load completes.
        createLanguageAction.setEnabled(false);
        toolBar.addTop(createLanguageAction);

        editLanguageAction = new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editLanguage();
            }
        };
        editLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Edit_language"));
        editLanguageAction.setEnabled(false);
        getRootPane().getActionMap().put("edit", editLanguageAction);
        // Ctrl+D triggers edit anywhere in the window; while the action is disabled the key does
        // nothing.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK), "edit");
        toolBar.addTop(editLanguageAction);

        removeLanguageAction = new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeLanguage();
            }
        };
        removeLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Remove_language"));
        removeLanguageAction.setEnabled(false);
        getRootPane().getActionMap().put("remove", removeLanguageAction);
        // The Delete key triggers removal under the same enabled rule.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
        toolBar.addTop(removeLanguageAction);
    }

    /**
     * Builds the table inside a scroll pane, the vertical toolbar to its right and a Close button
     * below both.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        languageTable = new JTable();
        closeButton = new JButton();
        tbRight = new UIToolBar(SwingConstants.VERTICAL);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Empty four-by-four model shown until updateModel installs LanguageTableModel.
        languageTable.setModel(new DefaultTableModel(
                        new Object[][]{
                            {null, null, null, null},
                            {null, null, null, null},
                            {null, null, null, null},
                            {null, null, null, null}
                        },
                        new String[]{
                            "Title 1", "Title 2", "Title 3", "Title 4"
                        }
                ));
        jScrollPane1.setViewportView(languageTable);

        closeButton.setText(langBundle.getString("Close"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        tbRight.setFloatable(false);
        tbRight.setOrientation(SwingConstants.VERTICAL);
        tbRight.setRollover(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the table stretches, the toolbar stays 36 pixels wide, and a gap of at
        // least 386 pushes the Close button to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(tbRight, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 386, Short.MAX_VALUE)
                                                .addComponent(closeButton)))
                                .addContainerGap())
        );
        // Vertically the toolbar and table share the stretching row, with the toolbar preferring
        // 246 pixels, and the Close button sits below them.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(tbRight, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
                                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(closeButton)
                                .addContainerGap())
        );

        // pack sizes the dialog from the preferred sizes set up by the layout.
        pack();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        // Same effect as closing the window, since the close operation is DISPOSE_ON_CLOSE.
        dispose();
    }

    /**
     * Two columns over the shared languages list: column 0 is the MTLanguage itself, column 1 its
     * default flag as a Boolean and the only editable cell.
     */
    private class LanguageTableModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int aRow, int aColumn) {
            MTLanguage language = languages.get(aRow);
            if (aColumn == 0) {
                return language;
            }
            // Any column other than 0 returns the default flag.
            return language.isDefaultLanguage();
        }

        /**
         * Only checking the box of a non-default language does anything; unchecking is ignored, so
         * the default changes only by choosing another language. The write runs on a worker while
         * a wait cursor is shown.
         */
        @Override
        public void setValueAt(Object aObject, int aRow, int aColumn) {
            final MTLanguage lang = languages.get(aRow);
            // The cast holds because column 1, typed Boolean, is the only editable column.
            boolean def = ((Boolean) aObject).booleanValue();
            // Only setting as default is possible..no others!
            if (!lang.isDefaultLanguage() && def) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        lang.setAsDefaultLanguage();
                        lang.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            // The cursor is restored before get(), so it is reset even when the
                            // save failed.
                            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            get();
                            // Reloads from the store so every row's flag reflects the store after
                            // the change.
                            updateModel();
                            fireTableDataChanged();
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }
        }

        @Override
        public Class<?> getColumnClass(int aCol) {
            if (aCol == 0) {
                return MTLanguage.class;
            }
            return Boolean.class;
        }

        @Override
        public boolean isCellEditable(int aRow, int aColumn) {
            return (aColumn == 1);
        }

        @Override
        public String getColumnName(int columnIndex) {
            if (columnIndex == 0) {
                return langBundle.getString("Name");
            }
            return langBundle.getString("Default_language");
        }

        @Override
        public int getRowCount() {
            // The count follows the list size, so the list must be loaded before this model is
            // installed.
            return languages.size();
        }
    }
}
