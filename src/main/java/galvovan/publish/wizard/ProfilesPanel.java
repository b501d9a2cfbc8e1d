/*
 * Shows the publish wizard's list of publish profiles and lets the user create, edit, copy,
 * delete, import and export them. setup must run first: it gathers the publish services and starts
 * LoadProfilesWorker, and listModel exists only after that worker's done() runs. Each operation is
 * a SwingWorker that shows the shared progress dialog, does its store or file work off the event
 * thread, and then updates the list model in done(). Saving goes through SaveProfileWorker, which
 * puts the profile into the sorted model and selects it. The list selection listener drives
 * selectedProfile, selectedService, the toolbar actions and the wizard's Next button.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tutorial.Tutorial;
import se.pelrabex.mt.tutorial.Tutorials;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.profiles.DefaultProfiles;

public class ProfilesPanel extends javax.swing.JPanel {

    private static final Logger LOG = Logger.getLogger(ProfilesPanel.class.getName());
    /**
     * Looked up once when the class loads; every title, tooltip and message in the panel is read
     * from this bundle.
     */
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    private final PublishWizard wizard;
    /**
     * Stays null until LoadProfilesWorker.done installs it. The save and remove workers change the
     * list through it, so they rely on loading having finished.
     */
    private ProfileListModel listModel;
    /**
     * Filled and sorted in setup. The order decides which service getServiceForProfile,
     * findPublishService and ImportProfileWorker pick when more than one would match.
     */
    private List<PublishService> publishServices;
    /**
     * Mirrors the list selection. selectionChanged rewrites it together with selectedProfile, and
     * both are null when nothing is selected.
     */
    private PublishService selectedService;
    private PublishProfile selectedProfile;
    /**
     * Empty until loading finishes, so before then no profile counts as used by a live view.
     */
    private Set<Long> liveViewProfileIDs = Collections.emptySet();
    /**
     * One mediator is shared by all workers, so one progress dialog serves every operation.
     */
    private final DefaultProgressBarMediator progress;
    /**
     * Set to true only after a successful load. Until then, each call to setup repeats the service
     * lookup and the load.
     */
    private boolean loaded = false;
    /**
     * A single instance is appended on each load. The renderer compares profiles to it by identity
     * to keep the lock badge off this entry.
     */
    private final PublishExcelService.ExcelProfile excelProfile = new PublishExcelService.ExcelProfile();
    private final UIDropDownButton btnCreate = new UIDropDownButton();

    private final Tutorials tutorials = new Tutorials();
    /**
     * Points at the web profile row once, as a tutorial hint, when loading finishes.
     */
    private final UIPopup newFeatureInfoPopup;

    /**
     * initComponents must run before buildToolBar because it creates the toolbar that buildToolBar
     * casts and fills. The actions must also exist before any selection event calls
     * selectionChanged.
     */
    public ProfilesPanel(PublishWizard wizard) {
        this.wizard = wizard;
        initComponents();
        buildToolBar();
        // Replaces the generated placeholder items with an empty model, so the list stays blank
        // until profiles load.
        lstProfiles.setModel(new DefaultListModel());
        lstProfiles.setCellRenderer(new ProfileListCellRenderer());
        lstProfiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Adjusting events are skipped, so a drag across rows triggers one update instead of one
        // per row.
        lstProfiles.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                selectionChanged();
            }
        });

        lstProfiles.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the editor, the same as the edit action.
                if (e.getClickCount() == 2) {
                    int index = lstProfiles.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even when the click falls below the
                    // last row. The bounds check makes the edit start only when the point is
                    // really on a cell.
                    if (index >= 0 && lstProfiles.getCellBounds(index, index).contains(e.getPoint())) {
                        //the user clicked inside the selected item, edit profile
                        PublishProfile profile = getSelectedProfile();
                        PublishService service = ProfilesPanel.this.getSelectedService();
                        // Uses the same rule as editAction: the profile must be mutable and its
                        // service editable. Since instanceof is false for null, an empty selection
                        // stops here.
                        if (profile instanceof MutablePublishProfile && service.isEditable()) {
                            new EditProfileWorker((MutablePublishProfile) profile, null, service).execute();
                        }
                    }
                }
            }
        });

        // The popup is only built here. LoadProfilesWorker.done decides whether to show it and
        // where.
        newFeatureInfoPopup = new NewFeatureInfoPopUp(wizard, BUNDLE.getString("New_web_profile"));
        newFeatureInfoPopup.setPreferredArrowDirection(ShapeTools.Direction.RIGHT);
        progress = new DefaultProgressBarMediator();
        // Ties a dialog to the mediator, so later showProgress and hideProgress calls only drive
        // the mediator.
        ProgressBarDialog.createDialog(progress, wizard);
    }

    /**
     * Sets the wizard title on every call, but builds the services and create actions only while
     * loaded is false.
     */
    public void setup() {
        wizard.setTitle(BUNDLE.getString("Publish_models"));
        if (!loaded) {
            publishServices = ExtensionFramework.getServices(PublishService.class);
            // The Excel service is added by hand to the services found by the extension framework,
            // before sorting, so it takes part in ordering like the others.
            publishServices.add(new PublishExcelService());
            publishServices.sort(Comparator.comparing(PublishService::getDisplayPreference));
            // Next stays off until the loaded list selects its first row.
            wizard.setNextEnabled(false);
            // The load runs on a worker while the create actions below are built on the event
            // thread.
            new LoadProfilesWorker().execute();

            // Each creatable service gets one entry in the create drop-down. Services that cannot
            // create profiles are left out.
            for (final PublishService service : publishServices) {
                if (service.isCreatable()) {
                    Action action = new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            try {
                                // The profile is built off the event thread, from the default
                                // template when createDefaultProfile finds one, otherwise as a
                                // blank profile. done() then opens the service's editor. Its save
                                // callback runs SaveProfileWorker, which does not find the new
                                // object in the model and so inserts it.
                                new SwingWorker<MutablePublishProfile, Void>() {
                                    @Override
                                    protected MutablePublishProfile doInBackground() throws Exception {
                                        return createDefaultProfile(service)
                                                .orElse(service.createProfile("New profile"));
                                    }

                                    @Override
                                    protected void done() {
                                        try {
                                            MutablePublishProfile profile = get();
                                            service.
                                                    editProfile(wizard,
                                                            profile,
                                                            () -> new SaveProfileWorker(profile).execute());
                                        } catch (Exception ex) {
                                            // Any failure from creation (wrapped by get()) or from
                                            // the editor is rethrown unchecked on the event
                                            // thread.
                                            throw new RuntimeException(ex);
                                        }
                                    }
                                }.execute();
                            } catch (PublishProfileException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    };
                    action.putValue(Action.NAME, service.getName());
                    action.putValue(Action.SHORT_DESCRIPTION, service.getName());
                    action.putValue(Action.SMALL_ICON, service.getSmallIcon());
                    action.setEnabled(true);
                    btnCreate.addAction(action);
                }
                btnCreate.setToolTipText(BUNDLE.getString("ProfilesPanel.createNewProfile"));
            }
        }
    }

    public PublishProfile getSelectedProfile() {
        return selectedProfile;
    }

    public PublishService getSelectedService() {
        return selectedService;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        lstProfiles.setEnabled(enabled);
        toolBar.setEnabled(enabled);
        btnCreate.setEnabled(enabled);
        if (enabled) {
            selectionChanged();
        } else {
            deleteAction.setEnabled(enabled);
            editAction.setEnabled(enabled);
            copyAction.setEnabled(enabled);
            exportAction.setEnabled(enabled);
            importAction.setEnabled(enabled);
        }
    }
    /**
     * Assigned once in buildToolBar; selectionChanged and setEnabled toggle them afterwards.
     */
    private Action deleteAction;
    private Action editAction;
    private Action copyAction;
    private Action exportAction;
    private Action importAction;

    private void buildToolBar() {
        // The cast holds because initComponents constructs toolBar as a UIToolBar.
        UIToolBar sideToolBar = (UIToolBar) toolBar;
        editAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editProfile();
            }
        };
        // Edit and delete start disabled, because they need a selection that selectionChanged will
        // report.
        setActionProperties(editAction,
                BUNDLE.getString("ProfilesPanel.editProfile"),
                "pencil.png",
                false,
                KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK));

        deleteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteProfile();
            }
        };
        // The Delete key is bound only while the action is enabled: Swing does not invoke a
        // disabled action from a key binding.
        setActionProperties(deleteAction,
                BUNDLE.getString("ProfilesPanel.removeProfile"),
                "trash.png",
                false,
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyProfile();
            }
        };
        // Copy and import start enabled. copyProfile returns early when nothing is selected, and
        // import needs no selection.
        setActionProperties(copyAction,
                BUNDLE.getString("ProfilesPanel.copyProfile"),
                "copy.png",
                true,
                null);

        importAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importProfile();
            }
        };
        setActionProperties(importAction,
                BUNDLE.getString("ProfilesPanel.importProfile"),
                "box_into.png",
                true,
                null);

        exportAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportProfile();
            }
        };
        setActionProperties(exportAction,
                BUNDLE.getString("ProfilesPanel.exportProfile"),
                "box_out.png",
                false,
                null);

        // The drop-down holds the per-service create actions that setup adds later. Here it only
        // gets its icon.
        btnCreate.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
        // Buttons appear top to bottom in the order they are added.
        sideToolBar.addTop(btnCreate);
        sideToolBar.addTop(editAction);
        sideToolBar.addTop(deleteAction);
        sideToolBar.addTop(copyAction);
        sideToolBar.addTop(importAction);
        sideToolBar.addTop(exportAction);
    }

    /**
     * Assumes a selected mutable profile, which is the condition for deleteAction to be enabled. A
     * dialog result of 1 starts the removal; any other result leaves the profile in place.
     */
    private void deleteProfile() throws HeadlessException {
        int result
                = RemoveDialog.showDialog(this,
                        BUNDLE.getString("Remove_Profile_Title"),
                        BUNDLE.getString("Remove_Profile_Message")
                        + " \"" + getSelectedProfile().getTitle() + "\"?",
                        false);
        if (result == 1) {
            new RemoveProfileWorker((MutablePublishProfile) getSelectedProfile()).execute();
        }
    }

    /**
     * The cast relies on editAction being enabled only for mutable profiles.
     */
    private void editProfile() {
        editProfile((MutablePublishProfile) getSelectedProfile(), null);
    }

    /**
     * Opens the editor with the service of the current selection, not a service looked up from the
     * profile argument. key is passed on to the service's editor, and this panel's own calls pass
     * null.
     */
    public void editProfile(MutablePublishProfile profile, PublishService.ProfileEditorKey key) {
        new EditProfileWorker(profile, key, getSelectedService()).execute();
    }

    private void exportProfile() throws HeadlessException {
        File exportFile = UISwingUtils.selectFile(this,
                JFileChooser.SAVE_DIALOG,
                null,
                BUNDLE.getString("Export_profile"),
                BUNDLE.getString("Ok"),
                BUNDLE.getString("Publish_profiles"),
                new String[]{".publishx"});
        if (exportFile != null) {
            // The extension is added when the chosen name lacks it; for example "web" becomes
            // "web.publishx" in the same folder.
            if (!exportFile.getName().endsWith(".publishx")) {
                exportFile = new File(exportFile.getParentFile(), exportFile.getName() + ".publishx");
            }
            if (exportFile.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(this,
                        BUNDLE.getString("Overwrite_existing_file?"),
                        BUNDLE.getString("File_already_exists"),
                        JOptionPane.YES_NO_OPTION);
                // Only an explicit No answer stops the export of an existing file.
                if (overwrite == JOptionPane.NO_OPTION) {
                    return;
                }
            }
            // Exports the current selection with its matched service.
            new ExportProfileWorker(getSelectedProfile(), getSelectedService(), exportFile).execute();
        }
    }

    private void copyProfile() {
        PublishProfile oldProfile = getSelectedProfile();
        if (oldProfile != null) {
            // The suggested name is the bundle's copy prefix followed by the original title. A
            // null result skips the copy.
            String newName = UIInputDialog.showInputDialog(SwingUtilities.getWindowAncestor(this),
                    BUNDLE.getString("Copy_profile"),
                    BUNDLE.getString("Copy_of_") + oldProfile.getTitle(),
                    false);
            if (newName != null) {
                // The copy is made by the service matched to the original, so it gets the same
                // profile type.
                new CopyProfileWorker(oldProfile, selectedService, newName).execute();
            }
        }
    }

    private void importProfile() {
        File exportFile = UISwingUtils.selectFile(this,
                JFileChooser.OPEN_DIALOG,
                null,
                BUNDLE.getString("Import_profile"),
                BUNDLE.getString("Ok"),
                BUNDLE.getString("Publish_profiles"),
                new String[]{".publishx"});
        if (exportFile != null) {
            // A file that does not exist is ignored here; the ImportProfileWorker constructor
            // would reject it anyway.
            if (exportFile.exists()) {
                new ImportProfileWorker(exportFile).execute();
            }
        }
    }

    /**
     * Gives an action its label, tooltip, icon and starting state, and binds keyShortcut when one
     * is given. The binding uses the action's name as the ActionMap key, so two key-bound actions
     * must not share a title. WHEN_IN_FOCUSED_WINDOW lets the shortcut work wherever focus is in
     * the window.
     */
    private void setActionProperties(Action action,
            String title,
            String icon,
            boolean enabled,
            KeyStroke keyShortcut) {

        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        if (keyShortcut != null) {
            getActionMap().put(action.getValue(Action.NAME), action);
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyShortcut, action.getValue(Action.NAME));
        }
        if (icon != null) {
            // Icons come from the 24-pixel icon set through the icon: URL scheme.
            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/" + icon)));
        }
        action.setEnabled(enabled);
    }

    /**
     * Workers call this from doInBackground. The dialog has no OK or Cancel button and shows an
     * indeterminate bar, so operations cannot be cancelled from it.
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
     * Waits 200 ms before hiding the dialog. An interrupt during the wait is ignored and the
     * dialog is still hidden.
     */
    private void hideProgress() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            //we don't do much here, continue
        }
        progress.hideDialog(false);
    }

    /**
     * Recomputes the selection fields and the state of Next and the actions. For example, a
     * read-only profile allows export and copy but not edit or delete. The Excel entry allows only
     * Next. A mutable profile used by a live view can be edited but not deleted.
     */
    private void selectionChanged() {
        Object sel = lstProfiles.getSelectedValue();
        if (sel == null) {
            selectedProfile = null;
            selectedService = null;
        } else {
            selectedProfile = (PublishProfile) sel;
            selectedService = getServiceForProfile(selectedProfile);
        }

        // A profile that no service accepts counts as no selection, so Next stays off for it.
        boolean selected = selectedProfile != null && selectedService != null;
        boolean isMockService = selectedProfile instanceof PublishExcelService.ExcelProfile;
        boolean mutable = selectedProfile instanceof MutablePublishProfile;
        boolean usedByLiveView = isUsedByLiveView(selectedProfile);
        wizard.setNextEnabled(selected);
        // The && short-circuits, so isEditable is never called on a null service.
        editAction.setEnabled(selected && selectedService.isEditable() && mutable);

        // The tooltip changes to tell the user why delete is unavailable while the profile is in
        // live use.
        deleteAction.putValue(Action.SHORT_DESCRIPTION, BUNDLE.getString(usedByLiveView
                ? "ProfilesPanel.profileUsedByLiveView"
                : "ProfilesPanel.removeProfile"));
        deleteAction.setEnabled(selected && !isMockService && mutable && !usedByLiveView);

        // Export and copy exclude only the Excel entry; read-only profiles may still be exported
        // or copied.
        exportAction.setEnabled(selected && !isMockService);
        copyAction.setEnabled(selected && !isMockService);
    }

    /**
     * Only mutable profiles carry an ID to check. A null or read-only profile returns false.
     */
    private boolean isUsedByLiveView(PublishProfile profile) {
        return profile instanceof MutablePublishProfile
                && liveViewProfileIDs.contains(((MutablePublishProfile) profile).getID());
    }

    /**
     * Returns the first compatible service in display-preference order, or null when none matches.
     * It is called for each cell rendered as well as on selection. A PublishProfileException is
     * rethrown unchecked.
     */
    private PublishService getServiceForProfile(PublishProfile profile) {
        for (PublishService service : publishServices) {
            try {
                if (!service.isCompatible(profile)) {
                    continue;
                }
                return service;
            } catch (PublishProfileException ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    /**
     * Loads every profile the locators find, adds the default profiles the user must always have,
     * and reads which profiles live views use. All of this runs off the event thread.
     */
    private class LoadProfilesWorker extends SwingWorker<LoadProfilesResult, Object> {

        public LoadProfilesWorker() {
        }

        @Override
        protected LoadProfilesResult doInBackground() throws Exception {
            // The dialog is hidden in the finally block below, even when loading fails.
            showProgress(BUNDLE.getString("Load"), BUNDLE.getString("Loading_profiles..."));
            try {
                List<PublishProfile> result = new ArrayList<>();
                for (PublishProfileLocatorService locator : ExtensionFramework.getServices(PublishProfileLocatorService.class)) {
                    Collection<PublishProfile> foundProfiles = Collections.emptyList();
                    try {
                        foundProfiles = locator.findProfiles();
                    } catch (IOException | MTAccessException ex) {
                        // A failure from the repository locator aborts the whole load, and done()
                        // then closes the wizard. Failures from any other locator are logged, and
                        // that locator's profiles are skipped.
                        if (locator instanceof RepositoryPublishProfileLocatorServiceImpl) {
                            throw ex;
                        }
                        java.util.logging.Logger
                                .getLogger(getClass().getName()).log(Level.WARNING,
                                        "Failed to load profiles from locator "
                                        + locator.getName(), ex);
                    }
                    // A profile is kept only if some service accepts it; profiles no service
                    // accepts are dropped.
                    for (PublishProfile profile : foundProfiles) {
                        for (PublishService service : publishServices) {
                            if (service.isCompatible(profile)) {
                                result.add(profile);
                            }
                        }
                    }
                }
                // The web and report profiles are created and saved when none exist. The Excel
                // entry is appended last, though the model re-sorts everything anyway.
                createHTMLProfileIfNotExists(result);
                createReportProfileIfNotExists(result);
                result.add(excelProfile);
                // The live-view IDs are read here too, so done() only has to apply the results.
                return new LoadProfilesResult(result,
                        loadLiveViewProfileIDs());
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a doInBackground failure as an ExecutionException.
                LoadProfilesResult result = get();
                liveViewProfileIDs = result.liveViewProfileIDs;
                // The new model replaces the previous one. Selecting row 0 fires the selection
                // listener, which enables Next and the actions.
                lstProfiles.setModel(listModel = new ProfileListModel(result.profiles));
                if (listModel.getSize() > 0) {
                    lstProfiles.setSelectedIndex(0);
                    // Looks for the first profile of the web type the tutorial hint points at.
                    Optional<PublishProfile> webProfile = listModel.profiles.stream()
                            .filter(v -> v.getType().equals("2conciliate_pages_profile"))
                            .findFirst();
                    // The hint is shown once; marking it as shown keeps it from appearing on later
                    // loads.
                    if (tutorials.shouldShow(Tutorial.NEW_WEB_PROFILE) && webProfile.isPresent()) {
                        Rectangle bounds = lstProfiles.getUI().getCellBounds(lstProfiles,
                                listModel.profiles.indexOf(webProfile.get()),
                                listModel.profiles.indexOf(webProfile.get()));
                        // The arrow points at the cell's left edge, halfway down. For example,
                        // bounds with y=40 and height=30 put it at y=55.
                        newFeatureInfoPopup.show(lstProfiles, bounds.x, bounds.y + bounds.height / 2, true);
                        tutorials.setBeenShown(Tutorial.NEW_WEB_PROFILE, true);
                    }
                }
                // Stays false after a failure, since the catch below leaves before this line.
                loaded = true;
            } catch (InterruptedException | ExecutionException ex) {
                // A failed load closes the wizard, because there is nothing useful left to show.
                wizard.dispose();
                throw new RuntimeException(ex);
            }
        }

        /**
         * Collects the distinct profile IDs in the live_configuration table. Reading starts at row
         * index 1, so row 0 is not read. Rows that are empty, or whose first column is not a
         * Number, are skipped.
         */
        private Set<Long> loadLiveViewProfileIDs() {
            MTStore store = ExtensionFramework.getService(MTStore.class);
            List<?> rows = store.runUnsafeSQL("SELECT DISTINCT fk_profile FROM live_configuration");
            Set<Long> profileIDs = new HashSet<>();
            for (int i = 1; i < rows.size(); i++) {
                List<?> columns = (List<?>) rows.get(i);
                if (!columns.isEmpty() && columns.get(0) instanceof Number) {
                    profileIDs.add(((Number)columns.get(0)).longValue());
                }
            }
            return profileIDs;
        }

        /**
         * When no listed profile is compatible with the web service, a default or blank web
         * profile is built and saved, then added to list. If the service is absent, it logs a
         * warning and changes nothing.
         */
        private void createHTMLProfileIfNotExists(List<PublishProfile> list) throws Exception {
            final PublishService htmlService = findPublishService(
                    "2conciliate_pages_profile");
            if (htmlService == null) {
                LOG.warning("Failed to create html profile if none exist, "
                        + "no service found for type 2conciliate_pages_profile");
                return;
            }

            boolean htmlProfileExists = list.stream().anyMatch(htmlService::isCompatible);

            if (!htmlProfileExists) {
                MutablePublishProfile profile = createDefaultProfile(htmlService)
                        .orElse(htmlService.createProfile("New profile"));
                // Saved before it is added, so the listed profile already exists in the store.
                profile.save();
                list.add(profile);
            }
        }

        /**
         * Returns the first service in display-preference order whose profile type equals
         * profileType, or null when none does.
         */
        private PublishService findPublishService(String profileType) {
            for (PublishService svc : publishServices) {

                if (svc.getProfileType().equals(profileType)) {
                    return svc;
                }
            }

            //we did not find the service asked for
            return null;
        }

        /**
         * Same pattern as the web profile, but the report profile is always blank and is saved
         * only when it is mutable. Nothing happens when no report service is installed.
         */
        private void createReportProfileIfNotExists(List<PublishProfile> list) throws Exception {
            PublishService reportService = null;
            for (PublishService svc : publishServices) {
                if (svc.getProfileType().equals("2conciliate_report_profile")) {
                    reportService = svc;
                    break;
                }
            }
            if (reportService != null) {
                boolean found = false;
                for (PublishProfile profile : list) {
                    if (reportService.isCompatible(profile)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    PublishProfile profile = reportService.createProfile("New profile");
                    if (profile instanceof MutablePublishProfile) {
                        ((MutablePublishProfile) profile).save();
                    }
                    list.add(profile);
                }
            }
        }
    }

    /**
     * Only the two web-style profile types get a default. With a remote store, it imports the
     * server's default template for the type and never uses the local file. Otherwise it imports
     * the local default web profile file. An empty result tells the caller to fall back to a blank
     * profile, for example when the template exists but the service cannot import it.
     */
    private Optional<MutablePublishProfile> createDefaultProfile(PublishService service) throws Exception {
        String type = service.getProfileType();
        if ("2conciliate_pages_profile".equals(type)
                || "2conciliate_html_profile".equals(type)) {
            DefaultProfiles defaultProfiles = new DefaultProfiles();
            File defaultLocalProfileFile = defaultProfiles
                    .getDefaultProfile(DefaultProfiles.ProfileType.WEB_PROFILE);
            MTStore store = ExtensionFramework.getService(MTStore.class);
            // With a remote store and no server template, the result is empty even when a local
            // default file exists.
            if (store.isRemote()) {
                MTPublishTemplate defaultTemplate = store.getServer().getDefaultPublishTemplate(type);
                if (defaultTemplate != null) {
                    // The template bytes need a real file because the import API reads from a
                    // File.
                    File tmpDir = FileUtil.createTempDir("defaultTemplate");
                    try {
                        File defaultTemplateFile = new File(tmpDir, "defaultTemplate.publishx");
                        // try-with-resources closes the stream before the compatibility check and
                        // import read the file.
                        try (FileOutputStream fos = new FileOutputStream(defaultTemplateFile)) {
                            fos.write(defaultTemplate.getPublishTemplateData());
                        }
                        if (!service.isImportCompatible(defaultTemplateFile)) {
                            LOG.warning("Creating new publish profile, but " + defaultTemplateFile
                                    + " is not compatible");
                            return Optional.empty();
                        }
                        return Optional.of((MutablePublishProfile) service.importProfile(defaultTemplateFile));
                    } finally {
                        try {
                            FileUtil.deltree(tmpDir);
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to clean up the mess "
                                    + "when creating a new profile from template", ex);
                        }
                    }
                }
            } else if (defaultLocalProfileFile != null) {
                if (!service.isImportCompatible(defaultLocalProfileFile)) {
                    LOG.warning("Creating new publish profile, but "
                            + defaultLocalProfileFile + " is not compatible");
                    return Optional.empty();
                }
                return Optional.of((MutablePublishProfile) service.importProfile(defaultLocalProfileFile));
            }
        }
        // Any other profile type has no default.
        return Optional.empty();
    }

    /**
     * Saves a profile off the event thread, then puts it into the list and selects it. Create,
     * edit, copy and import all finish through this worker.
     */
    private class SaveProfileWorker extends SwingWorker<Void, Object> {

        private final MutablePublishProfile profile;

        public SaveProfileWorker(MutablePublishProfile profile) {
            this.profile = profile;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(BUNDLE.getString("Save"), BUNDLE.getString("Saving_profile..."));
            try {
                profile.save();
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // The search uses identity, not equals. For example, a copied or imported profile
                // is a new object and gets inserted, while an edited one is the instance already
                // in the list and gets re-sorted.
                boolean isNew = true;
                for (int i = 0; i < listModel.getSize(); i++) {
                    if (listModel.getElementAt(i) == profile) {
                        isNew = false;
                        break;
                    }
                }

                int index;
                if (isNew) {
                    index = listModel.addProfile(profile);
                } else {
                    index = listModel.update(profile);
                }
                // Selecting the returned index fires selectionChanged for the saved profile.
                lstProfiles.setSelectedIndex(index);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Deletes a profile and drops it from the list only after the removal succeeds. A failure is
     * rethrown and leaves the list unchanged.
     */
    private class RemoveProfileWorker extends SwingWorker<Void, Object> {

        private final MutablePublishProfile profile;

        public RemoveProfileWorker(MutablePublishProfile profile) {
            this.profile = profile;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(BUNDLE.getString("Remove"), BUNDLE.getString("Removing_profile..."));
            try {
                profile.remove();
                return null;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                get();
                // get() must succeed first, so the row is not removed when the store removal
                // failed.
                listModel.removeProfile(profile);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Loads the profile data in the background, then opens the service's editor on the event
     * thread. The editor's save callback starts a SaveProfileWorker.
     */
    private class EditProfileWorker extends SwingWorker<Void, Object> {

        private final MutablePublishProfile profile;
        private final PublishService service;
        private final PublishService.ProfileEditorKey key;

        public EditProfileWorker(MutablePublishProfile profile,
                PublishService.ProfileEditorKey key,
                PublishService service) {
            this.profile = profile;
            this.service = service;
            this.key = key;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(BUNDLE.getString("Edit"), BUNDLE.getString("Loading_profile..."));
            try {
                // make sure that the profile has been loaded
                profile.getProfileData();
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                // A null profile skips the editor.
                if (profile != null) {
                    // The editor calls this Runnable when the user saves. The save then re-sorts
                    // the list in case the title changed.
                    service.editProfile(wizard, profile, key, new Runnable() {
                        @Override
                        public void run() {
                            new SaveProfileWorker(profile).execute();
                        }
                    });
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Creates a new profile with the given service and copies the data and description from the
     * original. It takes the title from the name the user entered, then saves the copy.
     */
    private class CopyProfileWorker extends SwingWorker<PublishProfile, Object> {

        private final PublishProfile oldProfile;
        private final PublishService service;
        private final String newName;

        public CopyProfileWorker(PublishProfile profile, PublishService service, String newName) {
            this.oldProfile = profile;
            this.service = service;
            this.newName = newName;
        }

        @Override
        protected PublishProfile doInBackground() throws Exception {
            showProgress(BUNDLE.getString("Copy"), BUNDLE.getString("Copying_profile..."));
            try {
                // The title is set again after copying the data, so the data cannot override the
                // name the user entered.
                MutablePublishProfile newProfile = service.createProfile(newName);
                newProfile.setProfileData(oldProfile.getProfileData());
                newProfile.setTitle(newName);
                newProfile.setDescription(oldProfile.getDescription());
                return newProfile;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                PublishProfile profile = get();
                if (profile != null) {
                    // The cast holds because the background step returns a MutablePublishProfile.
                    new SaveProfileWorker((MutablePublishProfile) profile).execute();
                } else {
                    JOptionPane.showMessageDialog(ProfilesPanel.this,
                            BUNDLE.getString("incompatible_profile_message"),
                            BUNDLE.getString("Incompatible_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (HeadlessException | InterruptedException | ExecutionException ex) {
                // The log message is null unless the cause is an IncompatibleProfileException,
                // whose service and profile types are then logged.
                String logMessage = null;
                if (ex.getCause() instanceof IncompatibleProfileException) {
                    IncompatibleProfileException ipe = (IncompatibleProfileException) ex.getCause();
                    logMessage = "serviceType: " + ipe.getServiceType() + ", profileType: " + ipe.getProfileType();
                }
                Logger.getLogger(getClass().getName()).log(Level.WARNING, logMessage, ex);
            }
        }
    }

    /**
     * Writes one profile to a file with its service's export, then reports success.
     */
    private class ExportProfileWorker extends SwingWorker<Void, Object> {

        private final PublishProfile profile;
        private final PublishService service;
        private final File exportFile;

        public ExportProfileWorker(PublishProfile profile, PublishService service, File exportFile) {
            this.profile = profile;
            this.service = service;
            this.exportFile = exportFile;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(BUNDLE.getString("Export"), BUNDLE.getString("Exporting_profile..."));
            try {
                service.exportProfile(profile, exportFile);
                return null;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                get();
                // The success message appears only after get() confirms the export did not throw.
                JOptionPane.showMessageDialog(ProfilesPanel.this,
                        BUNDLE.getString("Export_completed_successfully."),
                        BUNDLE.getString("Done"),
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (HeadlessException | InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Imports a profile file with the first service that accepts it, then saves it through
     * SaveProfileWorker.
     */
    private class ImportProfileWorker extends SwingWorker<PublishProfile, Object> {

        private File exportFile;

        public ImportProfileWorker(File exportFile) {
            // Rejects a missing file before the worker can start.
            if (!exportFile.exists()) {
                throw new IllegalArgumentException("File does not exist: "
                        + exportFile.getAbsolutePath());
            }
            this.exportFile = exportFile;
        }

        @Override
        protected PublishProfile doInBackground() throws Exception {
            showProgress(BUNDLE.getString("Import"), BUNDLE.getString("Importing_profile..."));
            try {

                // Services are tried in display-preference order, and the first whose
                // compatibility check passes imports the file.
                for (PublishService service : publishServices) {
                    try {
                        if (service.isImportCompatible(exportFile)) {
                            PublishProfile profile = service.importProfile(exportFile);
                            return profile;
                        }
                    } catch (PublishProfileException ex) {
                        String serviceName = service != null ? service.getName() : "NULL";
                        java.util.logging.Logger
                                .getLogger(getClass().getName()).log(Level.SEVERE, "Service "
                                        + serviceName + " failed compliance test", ex);
                    }
                }

            } finally {
                hideProgress();
            }
            // Null means no service accepted the file, and done() then shows the
            // incompatible-profile message.
            return null;
        }

        @Override
        protected void done() {
            try {
                PublishProfile profile = get();
                if (profile != null) {
                    // The imported profile is cast to mutable and saved, which also inserts it
                    // into the list.
                    new SaveProfileWorker((MutablePublishProfile) profile).execute();
                } else {
                    JOptionPane.showMessageDialog(ProfilesPanel.this,
                            BUNDLE.getString("incompatible_profile_message"),
                            BUNDLE.getString("Incompatible_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (HeadlessException | InterruptedException | ExecutionException ex) {
                String logMessage = null;
                if (ex.getCause() instanceof IncompatibleProfileException) {
                    IncompatibleProfileException ipe = (IncompatibleProfileException) ex.getCause();
                    logMessage = "serviceType: " + ipe.getServiceType() + ", profileType: " + ipe.getProfileType();
                }
                Logger.getLogger(getClass().getName()).log(Level.WARNING, logMessage, ex);
            }
        }
    }

    /**
     * A list model that keeps its own copy of the profiles sorted by ProfileComparator. Its add
     * and remove methods fire the matching list events so the JList repaints.
     */
    private class ProfileListModel extends AbstractListModel {

        private final List<PublishProfile> profiles;

        public ProfileListModel(List<PublishProfile> profiles) {
            // Copying protects the caller's list from the sort and from later changes.
            this.profiles = new ArrayList<>(profiles);
            Collections.sort(this.profiles, new ProfileComparator());
        }

        @Override
        public Object getElementAt(int index) {
            return profiles.get(index);
        }

        @Override
        public int getSize() {
            return profiles.size();
        }

        /**
         * Inserts the profile at its sorted position, fires an added event for that row, and
         * returns the row so the caller can select it.
         */
        public int addProfile(PublishProfile profile) {
            int index = insertIndex(profile);
            profiles.add(index, profile);
            fireIntervalAdded(this, index, index);
            return index;
        }

        /**
         * Removes the profile by equals and inserts it again, so a changed title or type moves it
         * to its new sorted row.
         */
        public int update(PublishProfile profile) {
            profiles.remove(profile);
            return addProfile(profile);
        }

        /**
         * Does nothing when the profile is not in the list.
         */
        public void removeProfile(PublishProfile profile) {
            int index = profiles.indexOf(profile);
            if (index != -1) {
                profiles.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        /**
         * Returns the first row whose profile sorts after the new one, so equal profiles keep
         * their insertion order. For example, inserting "B" into ["A", "C"] of one group returns
         * 1, and inserting "D" returns 2.
         */
        private int insertIndex(PublishProfile profile) {
            ProfileComparator comp = new ProfileComparator();
            for (int i = 0; i < profiles.size(); i++) {
                PublishProfile current = profiles.get(i);
                if (comp.compare(profile, current) < 0) {
                    return i;
                }
            }
            return profiles.size();
        }
    }

    /**
     * Orders profiles by type group first, then by title ignoring case.
     */
    private class ProfileComparator implements Comparator<PublishProfile> {

        @Override
        public int compare(PublishProfile o1, PublishProfile o2) {
            int g1 = getGroup(o1);
            int g2 = getGroup(o2);
            if (g1 == g2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            } else {
                return Integer.compare(g1, g2);
            }
        }

        /**
         * Types that are not listed get -1 and so sort before all four listed groups. For example,
         * a report profile (1) comes before an Excel one (3), and a profile of an unlisted type
         * comes before both.
         */
        private int getGroup(PublishProfile profile) {
            switch (profile.getType()) {
                case "2conciliate_html_v2_profile":
                    return 0;
                case "2conciliate_report_profile":
                    return 1;
                case "2conciliate_html_profile":
                    return 2;
                case "2conciliate_excel":
                    return 3;
                default:
                    return -1;
            }
        }
    }

    /**
     * One panel and one set of labels are reused for every cell; each call resets all label and
     * icon state before returning the panel.
     */
    private class ProfileListCellRenderer extends UIListCellRenderer {

        private final JPanel panel = new JPanel(new BorderLayout());
        private final JLabel titleLabel;
        private final JLabel descriptionLabel;
        private final JLabel liveViewLabel;
        private final JLabel iconLabel;

        public ProfileListCellRenderer() {
            panel.setOpaque(true);
            panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            JPanel innerPanel = new JPanel(new VerticalLayout(0));
            innerPanel.setOpaque(false);
            titleLabel = new JLabel("title");
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            innerPanel.add(titleLabel);
            descriptionLabel = new JLabel("");
            innerPanel.add(descriptionLabel);
            liveViewLabel = new JLabel(BUNDLE.getString("ProfilesPanel.profileUsedByLiveView"));
            liveViewLabel.setFont(liveViewLabel.getFont().deriveFont(Font.ITALIC));
            liveViewLabel.setVisible(false);
            innerPanel.add(liveViewLabel);
            panel.add(innerPanel, BorderLayout.CENTER);

            iconLabel = new JLabel("");
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
            panel.add(iconLabel, BorderLayout.WEST);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = new Dimension(
                    titleLabel.getPreferredSize().width,
                    titleLabel.getPreferredSize().height
                    + descriptionLabel.getPreferredSize().height
                    + (liveViewLabel.isVisible() ? liveViewLabel.getPreferredSize().height : 0)
                    + 5);
            return dim;
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

            // Values that are not profiles are rendered with the renderer itself.
            if (!(value instanceof PublishProfile)) {
                return this;
            }
            PublishProfile profile = (PublishProfile) value;

            titleLabel.setText(profile.getTitle());
            // Newlines become br tags inside an html wrapper so JLabel shows multi-line
            // descriptions. A null description shows the bundle's placeholder text.
            String desc = profile.getDescription() == null
                    ? BUNDLE.getString("No_description_available")
                    : "<html>" + profile.getDescription().replace("\n", "<br>") + "</html>";
            descriptionLabel.setText(desc);
            // Visibility depends on the live-view IDs, so rows render without the note until
            // loading finishes.
            liveViewLabel.setVisible(isUsedByLiveView(profile));

            // Colours are fixed on each call, so a previously rendered row cannot leave its
            // colours behind.
            titleLabel.setForeground(Color.BLACK);
            descriptionLabel.setForeground(Color.BLACK);
            liveViewLabel.setForeground(Color.GRAY);

            PublishService svc = getServiceForProfile(profile);
            if (svc == null) {
                iconLabel.setIcon(null);
            } else {
                Icon icon = svc.getSmallIcon();
                // A service icon is decorated with a lock when the profile is not mutable. The
                // Excel entry is excluded by identity and keeps the plain icon.
                if (icon != null
                        && !(profile instanceof MutablePublishProfile)
                        && profile != excelProfile) {
                    iconLabel.setIcon(new LockedDecoratorIcon(icon, isSelected));
                } else {
                    iconLabel.setIcon(icon);
                }
            }

            // The selection colour wins; otherwise the background depends on isHover for this row.
            if (isSelected) {
                panel.setBackground(UIManager.getColor("Table.selectionBackground"));
            } else {
                if (isHover(list, index)) {
                    panel.setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
                } else {
                    panel.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
                }
            }

            return panel;
        }
    }

    /**
     * Paints a delegate icon and overlays a small lock in its bottom-right corner, keeping the
     * delegate's size.
     */
    private static class LockedDecoratorIcon implements Icon {

        private final Icon delegate;
        private final boolean selected;

        public LockedDecoratorIcon(Icon delegate, boolean selected) {
            this.delegate = delegate;
            this.selected = selected;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            delegate.paintIcon(c, g, x, y);
            // The lock icon is loaded from the 16-pixel set each time the icon is painted.
            Icon icon = new HiDpiIcon(URLS.createURL("icon:t16/lock.png"));
            // Aligns the lock to the bottom-right corner; for example, a 24-pixel delegate and a
            // 16-pixel lock put it 8 pixels in from x and y.
            int ix = x + getIconWidth() - icon.getIconWidth();
            int iy = y + getIconHeight() - icon.getIconHeight();
            icon.paintIcon(c, g, ix, iy);
        }

        @Override
        public int getIconWidth() {
            // The size is the delegate's, so adding the lock does not change the layout.
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return delegate.getIconHeight();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        lstProfiles = new javax.swing.JList<>();
        // Constructing a UIToolBar here is what lets buildToolBar cast toolBar safely.
        toolBar = new UIToolBar(JToolBar.VERTICAL);

        // These placeholder items are replaced in the constructor before the panel is shown.
        lstProfiles.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(lstProfiles);

        toolBar.setFloatable(false);
        toolBar.setOrientation(javax.swing.SwingConstants.VERTICAL);
        toolBar.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The list takes all the spare width, and the toolbar stays fixed at 36 pixels on the
        // right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // The list and toolbar share the full height, each stretching with the panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Raw type, so values come back as Object and callers cast them to PublishProfile.
     */
    private javax.swing.JList lstProfiles;
    private javax.swing.JToolBar toolBar;
    // End of variables declaration//GEN-END:variables

    private static class LoadProfilesResult {
        /**
         * Carries the loaded profiles and the live-view IDs from doInBackground to done() in one
         * value.
         */
        private final List<PublishProfile> profiles;
        private final Set<Long> liveViewProfileIDs;

        private LoadProfilesResult(List<PublishProfile> profiles,
                Set<Long> liveViewProfileIDs) {
            this.profiles = profiles;
            this.liveViewProfileIDs = liveViewProfileIDs;
        }
    }
}
