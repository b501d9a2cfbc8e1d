/*
 * Provides a dialog for managing stored color profiles: a list of all profiles with toolbar
 * actions to create, edit, rename, remove, copy, import and export them, plus a combo box that
 * picks the profile the current repository uses. Each store access runs in a SwingWorker whose
 * doInBackground shows an indeterminate progress dialog and hides it in a finally block, and whose
 * done() then reloads the views, opens a follow-up dialog or closes. LoadColorSchemesWorker
 * rebuilds both the list and the combo from the server's headers, and the combo also holds a null
 * entry at index 0 for the standard profile. Ok saves the combo choice to the current repository
 * and closes the dialog; Cancel closes it without saving.
 */
package galvovan.repository.settings;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.fielddrawables.FieldDrawablesEditor;
import se.pelrabex.mt.colors.ColorSchemeEditor;
import se.pelrabex.mt.colors.ColorSchemeExporter;
import se.pelrabex.mt.colors.ColorSchemeImporter;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Modal or modeless dialog over the given frame; all of its state lives in the Swing components
 * and the action fields below, and every change to stored profiles goes through one of the inner
 * worker classes.
 */
public class ColorProfilesManager extends UIDialog {

    /**
     * Shared by all instances and looked up once when the class loads, so every label and message
     * in the dialog uses the language that is active at that moment.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    /**
     * Drives the single progress dialog that all workers share through showProgress and
     * hideProgress.
     */
    private final DefaultProgressBarMediator progress;
    /**
     * Obtained from the extension framework; the rename path checks it for null before using it,
     * so the dialog works without this service.
     */
    private final FieldDrawablesEditor fieldDrawablesEditor;
    /**
     * The action fields are created in buildToolBar and read by the list selection listener, which
     * turns the selection-dependent actions on and off.
     */
    private Action copyAction;
    private Action editAction;
    private Action importAction;
    private Action exportAction;
    private Action newAction;
    private Action removeAction;
    private Action renameAction;

    /**
     * The order of steps matters: initComponents creates the toolbar and the list, buildToolBar
     * needs that toolbar and the root pane, and the selection listener reads the actions that
     * buildToolBar creates.
     */
    public ColorProfilesManager(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        buildToolBar();
        setTitle(langBundle.getString("Color_profiles"));
        btnOk.setText(langBundle.getString("Ok"));
        btnCancel.setText(langBundle.getString("Cancel"));

        progress = new DefaultProgressBarMediator();
        ProgressBarDialog.createDialog(progress, this);
        fieldDrawablesEditor = ExtensionFramework.getService(FieldDrawablesEditor.class);
        store = ExtensionFramework.getStore();

        // Replaces the four item strings set in initComponents with an empty model until the first
        // load finishes.
        selectedColorSchemeCombo.setModel(new DefaultComboBoxModel());
        selectedColorSchemeCombo.setEditable(false);
        selectedColorSchemeCombo.setRenderer(new ColorSchemeRenderer());
        allColorSchemesList.setCellRenderer(new ColorSchemeRenderer());
        // Several profiles may be selected at once; only removal works on a multi-selection, the
        // other list actions need exactly one profile.
        allColorSchemesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        allColorSchemesList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while the selection is still changing are skipped, so the actions
                // are updated once per finished change. For example, three selected rows enable
                // only remove, one row enables edit, rename, remove and copy, and none disables
                // all four.
                if (!e.getValueIsAdjusting()) {
                    int selectionCount = allColorSchemesList.getSelectedIndices().length;
                    editAction.setEnabled(selectionCount == 1);
                    renameAction.setEnabled(selectionCount == 1);
                    removeAction.setEnabled(selectionCount > 0);
                    copyAction.setEnabled(selectionCount == 1);
                }
            }
        });
        allColorSchemesList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click or any faster repeat opens the editor for the selected profile,
                // the same as the edit action.
                if (e.getClickCount() > 1) {
                    editProfile();
                }
            }
        });

        // The current-scheme load is chained in done() so that it runs after the combo holds the
        // loaded headers; selecting the current scheme earlier would target the empty model that
        // is about to be replaced.
        new LoadColorSchemesWorker() {

            @Override
            protected void done() {
                super.done();
                new LoadCurrentColorSchemesWorker().execute();
            }

        }.execute();

    }

    /**
     * Build action list and populate toolbar with actions.
     */
    private void buildToolBar() {
        // The cast relies on initComponents creating the toolbar as a UIToolBar, which provides
        // the separate top and bottom groups used below.
        UIToolBar colorProfilesSideToolBar = (UIToolBar) toolBar;
        newAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createProfile();
            }
        };
        // New, import and export start enabled because they need no selection; edit, rename,
        // remove and copy start disabled until the list selection listener enables them.
        setActionProperties(newAction, langBundle.getString("New_Profile"), "plus.png", true, null);

        editAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                editProfile();
            }
        };
        // Ctrl+D opens the editor, F2 renames and Delete removes; setActionProperties binds these
        // keys for the whole dialog window.
        setActionProperties(editAction, langBundle.getString("Edit_Profile"), "pencil.png", false, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));

        renameAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                renameProfile();
            }
        };
        setActionProperties(renameAction, langBundle.getString("Rename_Profile"), "font_edit.png", false, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

        removeAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                removeProfiles();
            }
        };
        setActionProperties(removeAction, langBundle.getString("Remove_profile(s)"), "trash.png", false, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        copyAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                copyProfile();
            }
        };
        setActionProperties(copyAction, langBundle.getString("Make_a_Copy"), "copy.png", false, null);

        importAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                importProfile();
            }
        };
        setActionProperties(importAction, langBundle.getString("Import_Profiles"), "box_into.png", true, null);

        exportAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exportProfile();
            }
        };
        setActionProperties(exportAction, langBundle.getString("Export_Profiles"), "box_out.png", true, null);

        // Actions that work on the selected profiles go into the top group; copy, import and
        // export go into the bottom group.
        colorProfilesSideToolBar.addTop(newAction);
        colorProfilesSideToolBar.addTop(editAction);
        colorProfilesSideToolBar.addTop(renameAction);
        colorProfilesSideToolBar.addTop(removeAction);

        colorProfilesSideToolBar.addBottom(copyAction);
        colorProfilesSideToolBar.addBottom(importAction);
        colorProfilesSideToolBar.addBottom(exportAction);
    }

    /**
     * Show dialog, prompt new name and copy the selected profile to the new name
     */
    private void copyProfile() {
        // Copies only the first selected profile; the copy action is enabled only for a single
        // selection.
        MTColorSchemeHeader oldScheme = (MTColorSchemeHeader) allColorSchemesList.getSelectedValue();

        if (oldScheme != null) {
            // The proposed name is the localized copy prefix followed by the old title. No name
            // check is done here; a name clash is detected by CopyColorSchemeWorker, which then
            // shows a message instead of copying.
            String newName = UIInputDialog.showInputDialog(this, langBundle.getString("Copy_profile"), langBundle.getString("Copy_of_") + oldScheme.getTitle(), false);
            if (newName != null) {
                new CopyColorSchemeWorker(oldScheme, newName).execute();
            }
        }
    }

    /**
     * Show dialog and prompt for name for new profile.
     */
    private void createProfile() {
        String newName = null;
        boolean nameIsAlreadyUsed = true;

        // The prompt repeats until the name is unused in the list; cancelling or entering an empty
        // name ends the method without creating anything. For example, entering an existing title
        // shows the clash message and then asks again with the default name.
        while (nameIsAlreadyUsed) {
            newName = UIInputDialog.showInputDialog(this, langBundle.getString("New_color_profile"), langBundle.getString("New_profile"), false);
            if (newName != null && newName.length() != 0) {
                nameIsAlreadyUsed = isNameUsed(newName);

                if (nameIsAlreadyUsed) {
                    JOptionPane.showMessageDialog(this, langBundle.getString("A_profile_with_that_name_already_exists"), langBundle.getString("New_color_profile"), JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                return;
            }
        }

        // After the loop, newName is non-empty and unused in the list; the worker checks the
        // server and the standard title once more before creating.
        new NewColorSchemeWorker(newName).execute();
    }

    /**
     * Display dialog for prompting file for export.
     */
    private void exportProfile() {
        ColorSchemeExporter.showDialog();
    }

    /**
     * Display dialog for prompting file for import.
     */
    private void importProfile() {
        // Only a result of 1 reloads the list; any other result leaves the list as it is.
        int result = ColorSchemeImporter.showDialog();
        if (result == 1) {
            new LoadColorSchemesWorker().execute();
        }
    }

    /**
     * Builds a confirmation text that fits the selection size, asks for confirmation, and hands
     * the selected headers to RemoveColorSchemeWorker only when the dialog returns 1.
     */
    private void removeProfiles() throws HeadlessException {
        Object[] selected = allColorSchemesList.getSelectedValues();
        String title;
        String message;

        if (selected.length > 1) {
            title = langBundle.getString("removeMultipleProfileTitle");
            message = langBundle.getString("removeMultipleProfileMessage");
        } else {
            // For one selected profile titled Dusk, the message becomes the localized text
            // followed by a space and "Dusk" in quotes, then a question mark; if nothing is
            // selected or the value is not a header, the name part stays empty.
            String colorSchemeName = selected.length > 0 && selected[0] instanceof MTColorSchemeHeader ? "\"" + ((MTColorSchemeHeader) selected[0]).getTitle() + "\"" : "";
            title = langBundle.getString("removeSingleProfileTitle");
            message = langBundle.getString("removeSingleProfileMessage") + " " + colorSchemeName + "?";
        }

        int result = RemoveDialog.showDialog(this, title, message, false);

        if (result == 1) {
            MTColorSchemeHeader comboSelected = null;
            // The combo choice is captured only once the combo is enabled, which happens after the
            // first load, so the worker can clear the combo if that profile is among those
            // removed.
            if (selectedColorSchemeCombo.isEnabled() && selectedColorSchemeCombo.getSelectedIndex() != -1) {
                comboSelected = (MTColorSchemeHeader)selectedColorSchemeCombo.getSelectedItem();
            }
            new RemoveColorSchemeWorker(selected, comboSelected).execute();
        }

    }

    /**
     * Show dialog and prompt for new name for profile. Actual renaming is done
     * asynchronously by {@link RenameColorSchemeWorker}
     */
    private void renameProfile() {
        // Relies on the rename action being enabled only when exactly one profile is selected.
        MTColorSchemeHeader oldSchemeHeader = (MTColorSchemeHeader) allColorSchemesList.getSelectedValue();
        String oldName = oldSchemeHeader.getTitle();
        String newName = oldName;

        boolean nameIsAlreadyUsed = true;

        // The dialog opens prefilled with the current title; keeping it unchanged, entering
        // nothing or cancelling ends the method. After a clash, newName holds the rejected name,
        // so the next prompt shows that name for further editing.
        while (nameIsAlreadyUsed) {
            newName = UIInputDialog.showInputDialog(this, langBundle.getString("Rename_color_profile"), newName, false);
            if (newName != null && !newName.equals(oldName) && newName.length() != 0) {
                nameIsAlreadyUsed = isNameUsed(newName);

                if (nameIsAlreadyUsed) {
                    JOptionPane.showMessageDialog(this, langBundle.getString("A_profile_with_that_name_already_exists"), langBundle.getString("New_color_profile"), JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                return;
            }
        }

        // Passes the field drawables editor on so the worker can tell it the old and the new title
        // after saving.
        new RenameColorSchemeWorker(oldSchemeHeader, newName, fieldDrawablesEditor).execute();
    }

    /**
     * Compares without regard to case against the titles in the list model, which holds no null
     * entry, so "Dusk" and "dusk" count as the same name. The standard title is not in the list
     * and is checked only by the workers.
     */
    private boolean isNameUsed(String name) {
        ListModel<MTColorSchemeHeader> model = allColorSchemesList.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            MTColorSchemeHeader cs = model.getElementAt(i);
            if (name.equalsIgnoreCase(cs.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the localized title both as the visible name and as the tooltip.
     */
    private void setActionProperties(Action action, String title, String icon, boolean enabled, KeyStroke keyShortcut) {
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        if (keyShortcut != null) {
            // The action is stored in the root pane's action map under its title, and the key is
            // bound in the WHEN_IN_FOCUSED_WINDOW input map, so the shortcut works whichever
            // component in the dialog has focus.
            getRootPane().getActionMap().put(action.getValue(Action.NAME), action);
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyShortcut, action.getValue(Action.NAME));
        }

        if (icon != null) {
            // The file name is appended to a fixed prefix, so "plus.png" becomes
            // "icon:t24/plus.png" before URLS turns it into a URL.
            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/" + icon)));
        }

        action.setEnabled(enabled);
    }

    private void editProfile() {
        MTColorSchemeHeader profile = (MTColorSchemeHeader) allColorSchemesList.getSelectedValue();
        if (profile != null) {
            new EditColorSchemeWorker(profile).execute();
        }
    }

    /**
     * The workers report no progress steps, so the dialog is set to indeterminate and both buttons
     * are hidden, which leaves the user no way to cancel or close it early.
     */
    private void showProgress(String title, String text) {
        progress.setCancelButtonVisible(false);
        progress.setOkButtonVisible(false);
        progress.setDialogTitle(title);
        progress.setProgressText(text);
        progress.setIndeterminate(true);
        progress.showDialog();
    }

    /**
     * Waits 200 ms before hiding the dialog; an interrupt ends the wait early and the dialog is
     * hidden anyway.
     */
    private void hideProgress() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        progress.hideDialog(false);
    }

    /**
     * ComboBoxModel for list of color profiles. Is able to support "null"
     * profile
     */
    private static class ColorSchemeComboBoxModel extends DefaultComboBoxModel {

        private List<MTColorSchemeHeader> profiles = new ArrayList<>();

        /**
         * Keeps the caller's list itself, so later changes to that list show up in the model
         * without events until updateAll is called.
         */
        public ColorSchemeComboBoxModel(List<MTColorSchemeHeader> profiles) {
            this.profiles = profiles;
        }

        @Override
        public void addElement(Object anObject) {
            // Only headers are added, and the new item becomes the selection; null and other
            // objects are ignored here and in insertElementAt and removeElement.
            if (anObject instanceof MTColorSchemeHeader) {
                profiles.add((MTColorSchemeHeader) anObject);
                setSelectedItem(anObject);
            }
        }

        @Override
        public Object getElementAt(int index) {
            return profiles.get(index);
        }

        @Override
        public int getIndexOf(Object anObject) {
            // Uses the list's own lookup, so null is found at index 0 when the list starts with
            // the null entry.
            return profiles.indexOf(anObject);
        }

        @Override
        public int getSize() {
            return profiles.size();
        }

        @Override
        public void insertElementAt(Object anObject, int index) {
            if (anObject instanceof MTColorSchemeHeader) {
                profiles.add(index, (MTColorSchemeHeader) anObject);
                setSelectedItem(anObject);
            }
        }

        @Override
        public void removeAllElements() {
            profiles.clear();
        }

        @Override
        public void removeElement(Object anObject) {
            if (anObject instanceof MTColorSchemeHeader) {
                profiles.remove((MTColorSchemeHeader) anObject);
            }
        }

        @Override
        public void removeElementAt(int index) {
            profiles.remove(index);
        }

        /**
         * Fires one change event over the whole range so the combo repaints every row after the
         * stored objects have changed.
         */
        public void updateAll() {
            fireContentsChanged(this, 0, profiles.size());
        }
    }

    /**
     * Headers are shown by title; a null value is shown with the fixed standard title that the
     * workers also reserve; other values keep the superclass text.
     */
    private class ColorSchemeRenderer extends UIListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof MTColorSchemeHeader) {
                label.setText(((MTColorSchemeHeader) value).getTitle());
            } else if (value == null) {
                label.setText("2c8 Standard");
            }

            return label;
        }
    }

    /**
     * Read-only list model over the caller's list; changes are made to the list directly, and
     * these methods only fire the matching events afterwards.
     */
    private class ColorSchemeListModel extends AbstractListModel {

        private List<MTColorSchemeHeader> profiles = new ArrayList<>();

        public ColorSchemeListModel(List<MTColorSchemeHeader> profiles) {
            this.profiles = profiles;
        }

        @Override
        public int getSize() {
            return profiles.size();
        }

        @Override
        public Object getElementAt(int index) {
            return profiles.get(index);
        }

        /**
         * Expects the scheme to be in the list already; its position is looked up with indexOf and
         * reported as a one-row insertion.
         */
        public void newColorScheme(MTColorSchemeHeader colorScheme) {
            int index = profiles.indexOf(colorScheme);
            fireIntervalAdded(this, index, index);
        }

        public void renameColorScheme(MTColorSchemeHeader colorScheme) {
            int index = profiles.indexOf(colorScheme);
            fireContentsChanged(this, index, index);
        }

        /**
         * Fires one single-row removal event per index in the order given in the array.
         */
        public void removedColorScheme(int[] removedIndices) {
            for (int i : removedIndices) {
                fireIntervalRemoved(this, i, i);
            }
        }

        public void updateAll() {
            fireContentsChanged(this, 0, profiles.size());
        }

    }

    private class SaveCurrentColorSchemeWorker extends SwingWorker<Void, Object> {

        @Override
        protected Void doInBackground() throws Exception {
            // Runs on the worker thread, reads the combo's selected item, where null selects the
            // standard profile, and stores it in the current repository.
            showProgress(langBundle.getString("Save"), langBundle.getString("Saving_current_color_profile"));
            try {
                MTColorSchemeHeader cs = (MTColorSchemeHeader) selectedColorSchemeCombo.getSelectedItem();
                MTRepository rep = store.getCurrentRepository();
                rep.setColorScheme(cs);
                rep.save();
                store.updateColorScheme();

                // Looks for the drawable factory with this identifier and calls its public
                // no-argument load method by reflection; if the call returns a CompletableFuture,
                // the worker waits for it to finish.
                for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
                    if ("fields-drawable-factory".equals(factory.getIdentifier())) {
                        try {
                            Object result = factory.getClass().getMethod("load").invoke(factory);
                            if (result instanceof CompletableFuture) {
                                ((CompletableFuture<?>) result).join();
                            }
                        } catch (Exception e) {
                            // A failed reload is logged as a warning and does not stop the save,
                            // so the dialog still closes.
                            Logger.getLogger(ColorProfilesManager.class.getName()).log(Level.WARNING, "Failed to reload field drawables", e);
                        }
                        // Only the first factory with the matching identifier is reloaded.
                        break;
                    }
                }
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground; only after a successful save is the
            // main frame repainted and this dialog disposed.
            try {
                get();
                Application.getMainFrame().repaint();
                ColorProfilesManager.this.dispose();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    private class EditColorSchemeWorker extends SwingWorker<MTColorScheme, Object> {

        /**
         * May be a full MTColorScheme, as NewColorSchemeWorker passes one; only its ID is used for
         * the lookup.
         */
        private final MTColorSchemeHeader colorSchemeHeader;

        public EditColorSchemeWorker(MTColorSchemeHeader colorSchemeHeader) {
            this.colorSchemeHeader = colorSchemeHeader;
        }

        @Override
        protected MTColorScheme doInBackground() throws Exception {
            showProgress(langBundle.getString("Load"), langBundle.getString("Loading_color_profile"));
            try {
                MTColorScheme result = null;
                // Searches the server's headers for one with the same ID and expands that one to
                // the full scheme; if no header matches, the result is null.
                for (MTColorSchemeHeader cs : store.getServer().findColorSchemes()) {
                    if (cs.getID() == colorSchemeHeader.getID()) {
                        result = cs.expand();
                        break;
                    }
                }
                return result;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                // Opens a modal editor with the loaded scheme as owner of this dialog; setVisible
                // blocks here until the editor closes.
                ColorSchemeEditor editor = new ColorSchemeEditor(ColorProfilesManager.this, true, get());
                editor.setLocationRelativeTo(ColorProfilesManager.this);
                editor.setVisible(true);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    private class RemoveColorSchemeWorker extends SwingWorker<Void, Object> {

        private final MTColorSchemeHeader comboSelected;
        private final Object[] selected;

        public RemoveColorSchemeWorker(Object[] selected, MTColorSchemeHeader colorScheme) {
            this.selected = selected;
            this.comboSelected = colorScheme;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(langBundle.getString("Remove"), langBundle.getString("Removing_color_profile(s)"));

            try {
                // Each profile is removed on its own try, so an access failure on one profile is
                // logged and the rest are still removed.
                for (Object obj : selected) {
                    try {
                        MTColorSchemeHeader scheme = (MTColorSchemeHeader) obj;
                        // If the profile shown in the combo is being removed, the combo falls back
                        // to the null standard entry before the profile disappears.
                        if (comboSelected != null && comboSelected.equals(scheme)) {
                            selectedColorSchemeCombo.setSelectedItem(null);
                        }
                        scheme.remove();
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // Reloads the list and combo and then the repository's current scheme, so the
                // views match the store after removal.
                new LoadColorSchemesWorker().execute();
                new LoadCurrentColorSchemesWorker().execute();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    private class LoadColorSchemesWorker extends SwingWorker<List<MTColorSchemeHeader>, Object> {

        @Override
        protected List<MTColorSchemeHeader> doInBackground() throws Exception {
            showProgress(langBundle.getString("Load"), langBundle.getString("Loading_color_schemes"));
            try {
                return store.getServer().findColorSchemes();
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                // Example: the server returns profiles A and B. The list then shows A and B, and
                // the combo holds null, A, B and shows the standard title, A and B.
                List<MTColorSchemeHeader> profiles = get();
                if (profiles.isEmpty()) {
                    // With no stored profiles, the only combo entry left is null, so the standard
                    // profile is selected.
                    selectedColorSchemeCombo.setSelectedItem(null);
                }

                List<MTColorSchemeHeader> profilesWithoutStandard = new ArrayList<>(profiles);
                allColorSchemesList.setModel(new ColorSchemeListModel(profilesWithoutStandard));

                List<MTColorSchemeHeader> profilesWithStandard = new ArrayList<>();
                profilesWithStandard.add(null);
                profilesWithStandard.addAll(profilesWithoutStandard);

                ColorSchemeComboBoxModel repModel = new ColorSchemeComboBoxModel(profilesWithStandard);
                // The previous selection is read before the model is replaced and set again on the
                // new model, so a reload keeps the user's choice when that profile still exists.
                Object previouslySelected = selectedColorSchemeCombo.getSelectedItem();
                selectedColorSchemeCombo.setModel(repModel);
                selectedColorSchemeCombo.setSelectedItem(previouslySelected);

                // If the previous item is not found in the new model, the first entry, the null
                // standard entry, is selected.
                if (selectedColorSchemeCombo.getItemCount() != 0 && selectedColorSchemeCombo.getSelectedIndex() == -1) {//none selected, select first
                    selectedColorSchemeCombo.setSelectedIndex(0);
                }
                // Clearing the selection makes the listener disable edit, rename, remove and copy
                // until the user selects again; enabling the combo lets removeProfiles read its
                // choice from now on.
                allColorSchemesList.clearSelection();
                selectedColorSchemeCombo.setEnabled(true);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private class LoadCurrentColorSchemesWorker extends SwingWorker<MTColorSchemeHeader, Object> {

        @Override
        protected MTColorSchemeHeader doInBackground() throws Exception {
            showProgress(langBundle.getString("Load"), langBundle.getString("Loading_current_color_scheme"));
            try {
                // A null result means the repository has no scheme of its own and uses the
                // standard profile.
                return store.getCurrentRepository().findColorScheme();
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                MTColorSchemeHeader currentColorScheme = get();

                // Both branches end with the combo showing the repository's scheme, with null
                // meaning the standard entry at index 0.
                if (currentColorScheme != null) {
                    selectedColorSchemeCombo.setSelectedItem(currentColorScheme);
                } else {
                    selectedColorSchemeCombo.setSelectedItem(null);
                }

            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    private class RenameColorSchemeWorker extends SwingWorker<Integer, Object> {

        private final MTColorSchemeHeader colorScheme;
        private final String name;
        private final FieldDrawablesEditor fieldDrawablesEditor;

        public RenameColorSchemeWorker(MTColorSchemeHeader colorScheme, String name, FieldDrawablesEditor fieldDrawablesEditor) {
            this.colorScheme = colorScheme;
            this.name = name;
            this.fieldDrawablesEditor = fieldDrawablesEditor;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            showProgress(langBundle.getString("Rename"), langBundle.getString("Renaming_color_profile"));
            try {
                // Checks the server for the name and rejects the reserved standard title as well;
                // the list check in renameProfile does not cover the standard title.
                if (store.getServer().findColorScheme(name) != null || name.equals("2c8 Standard")) {//clash
                    return 1;
                } else {
                    // The header is expanded to the full scheme so that the title change can be
                    // saved; the old title is read before the change for the field drawables
                    // update.
                    MTColorScheme expand = colorScheme.expand();
                    String oldTitle = expand.getTitle();
                    expand.setTitle(name);
                    expand.save();
                    // Called after the save, so the field drawables editor maps the old title to
                    // the new one only once the rename is stored.
                    if (fieldDrawablesEditor != null) fieldDrawablesEditor.updateColorProfileTitle(oldTitle, name);
                }

                return 0;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                // On a clash the list stays unchanged; otherwise a reload shows the new title and
                // clears the selection.
                if (get() == 1) {
                    JOptionPane.showMessageDialog(ColorProfilesManager.this, langBundle.getString("A_profile_with_that_name_already_exists"), langBundle.getString("New_color_profile"), JOptionPane.WARNING_MESSAGE);
                } else {
                    new LoadColorSchemesWorker().execute();
                }
            } catch (InterruptedException | ExecutionException | HeadlessException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    private class NewColorSchemeWorker extends SwingWorker<MTColorScheme, Void> {

        private final String name;

        public NewColorSchemeWorker(String name) {
            this.name = name;
        }

        /**
         * A null result means the name clashes, either with a stored profile or with the standard
         * title; otherwise the new scheme is saved with only its title set.
         */
        @Override
        protected MTColorScheme doInBackground() throws Exception {
            showProgress(langBundle.getString("New"), langBundle.getString("Creating_new_color_profile"));
            try {
                if (store.getServer().findColorScheme(name) != null || name.equals("2c8 Standard")) {//clash
                    return null;
                } else {
                    MTColorScheme newScheme = store.getServer().createColorScheme();
                    newScheme.setTitle(name);
                    newScheme.save();
                    return newScheme;
                }
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                MTColorScheme newScheme = get();
                if (newScheme == null) {
                    JOptionPane.showMessageDialog(ColorProfilesManager.this, langBundle.getString("A_profile_with_that_name_already_exists"), langBundle.getString("New_color_profile"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // Opens the editor on the new scheme and reloads the list in a separate
                    // worker, so the new profile appears in the list behind the editor.
                    new EditColorSchemeWorker(newScheme).execute();
                    new LoadColorSchemesWorker().execute();
                }
            } catch (InterruptedException | ExecutionException | HeadlessException e) {
                throw new RuntimeException(e);
            }
        }

    }

    private class CopyColorSchemeWorker extends SwingWorker<Integer, Void> {

        private final MTColorSchemeHeader colorScheme;
        private final String name;

        public CopyColorSchemeWorker(MTColorSchemeHeader colorScheme, String name) {
            this.colorScheme = colorScheme;
            this.name = name;
        }

        /**
         * Returns 1 on a name clash and 0 after the copy is saved; the source is expanded before
         * the check, so its full data is loaded even when the copy is rejected.
         */
        @Override
        protected Integer doInBackground() throws Exception {
            showProgress(langBundle.getString("Copy"), langBundle.getString("Copying_color_profile"));
            try {
                MTColorScheme expand = colorScheme.expand();

                if (store.getServer().findColorScheme(name) != null || name.equals("2c8 Standard")) {//clash
                    return 1;
                } else {
                    MTColorScheme newScheme = store.getServer().createColorScheme();
                    newScheme.setTitle(name);
                    // The new scheme gets the source scheme's color data and the new title; the
                    // source scheme itself is not changed.
                    newScheme.setColorSchemeData(expand.getColorSchemeData());
                    newScheme.save();
                }

                return 0;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                if (get() == 1) {
                    JOptionPane.showMessageDialog(ColorProfilesManager.this, langBundle.getString("A_profile_with_that_name_already_exists"), langBundle.getString("Could_not_copy_profile"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    new LoadColorSchemesWorker().execute();
                }
            } catch (InterruptedException | ExecutionException | HeadlessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCancel = new JButton();
        btnOk = new JButton();
        chooseProfileLabel = new JLabel();
        selectedColorSchemeCombo = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        allColorSchemesList = new JList<>();
        toolBar = new UIToolBar(JToolBar.VERTICAL);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        // The label text comes from the language bundle here, while the button texts set here are
        // replaced with localized ones in the constructor.
        chooseProfileLabel.setText(langBundle.getString("Color_profile:"));

        selectedColorSchemeCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        selectedColorSchemeCombo.setEnabled(false);

        allColorSchemesList.setModel(new AbstractListModel() {
            String[] strings = { };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(allColorSchemesList);

        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setRollover(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The toolbar keeps a fixed width of 36 pixels to the right of the list, and the flexible
        // gap before the buttons keeps Ok and Cancel at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 360, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnCancel))
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(chooseProfileLabel)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(selectedColorSchemeCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(jScrollPane1))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Ok and Cancel are given the same width whatever their localized texts are.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(selectedColorSchemeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chooseProfileLabel))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    } // </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Closes the dialog without saving; changes to profiles made through the toolbar are
        // stored already, only the combo choice is discarded.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        // The dialog closes only when the save worker finishes without an error.
        new SaveCurrentColorSchemeWorker().execute();
    }//GEN-LAST:event_btnOkActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JList allColorSchemesList;
    private JButton btnCancel;
    private JButton btnOk;
    private JLabel chooseProfileLabel;
    private JScrollPane jScrollPane1;
    private JComboBox selectedColorSchemeCombo;
    private JToolBar toolBar;
    // End of variables declaration//GEN-END:variables
}
