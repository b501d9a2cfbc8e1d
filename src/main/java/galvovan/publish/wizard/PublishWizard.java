/*
 * Runs a step-by-step dialog that publishes models, showing one panel at a time in a scroll pane
 * while Previous and Next route through previous() and next(). Those methods choose the following
 * panel from the current one and from the selected publish service. A normal profile is validated
 * on a background worker, then may pass an upload-destination step with a connection test and a
 * settings editor supplied by the service, before StartPublishWorker publishes off the event
 * thread while the progress panel reports. An Excel profile takes its own branch through choosing
 * models, filtering and an Excel panel. The session and publishProperties maps live as long as the
 * dialog and are handed to the service at several steps, and currentPanel, the navigation state,
 * is changed only in setPanel.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSourceReporter;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.service.hooks.logic.DocumentSourceCacheControl;

/**
 * The express publish tool
 */
public class PublishWizard extends UIDialog {

    private static final Logger LOG = Logger.getLogger(PublishWizard.class.getName());
    /**
     * Loaded once for the class; every visible label and message in this dialog is looked up from
     * it by key.
     */
    private static final ResourceBundle langBundle =  Babel.getInstance().getLanguageBundle();
    /**
     * Compared by identity in next(), previous() and setPanel(); it is null only until the
     * constructor's first next() call.
     */
    private JPanel currentPanel;
    private final ProfilesPanel profiles;
    private final UploadProfilesPanel uploadProfiles;
    /**
     * Null when the selected service offers no settings editor, and callers then skip the settings
     * step; rebuilt or reused by prepareSettingsPanel.
     */
    private PublishSettingsPanel settingsPanel;
    /**
     * The service and the two profiles that settingsPanel was built for; prepareSettingsPanel
     * compares them to decide whether the panel can be reused.
     */
    private PublishService settingsService;
    private PublishProfile settingsProfile;
    private UploadProfile settingsUploadProfile;
    private final ProgressPanel progress;
    /**
     * Handed to the settings editor and again to publish, so both see the same map.
     */
    private final Map<String, Object> publishProperties;
    private final Shell shell;
    /**
     * Captured when leaving the profiles panel; it decides the Excel branch and is the profile
     * edited after a failed validation.
     */
    private PublishProfile publishProfile;
    private final ChooseModelsPanel chooseModelsPanel;
    private final FilterModelsPanel filterModelsPanel;
    private final ExcelPanel excelPanel;
    private final UIBarsLoadIcon ticker;
    /**
     * Passed to both validateBeforePublish and publish, so anything stored during validation is
     * still present when publishing.
     */
    private final Map<String,Object> session = new HashMap<String, Object>();
    private JButton btnCancel;
    private JButton btnNext;
    private JButton btnPrevious;
    private JScrollPane scrollPane;

    public PublishWizard(Frame parent, Shell shell, boolean modal) {
        super(parent, modal);
        publishProperties = new HashMap<String, Object>();

        this.shell = shell;

        // Must run first: it creates the buttons and scroll pane that the following lines
        // configure.
        initComponents();
        ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        scrollPane.setBorder(null);

        // Replaces the default texts set in initComponents with localized ones.
        setTitle(langBundle.getString("Publish_models"));
        btnCancel.setText(langBundle.getString("Close"));
        btnPrevious.setText(langBundle.getString("Previous"));
        btnNext.setText(langBundle.getString("Next"));

        profiles = new ProfilesPanel(this);
        uploadProfiles = new UploadProfilesPanel(this);
        progress = new ProgressPanel(this);
        chooseModelsPanel = new ChooseModelsPanel(this);
        filterModelsPanel = new FilterModelsPanel(this);
        excelPanel = new ExcelPanel(this);

        // With currentPanel still null, this shows the profiles panel as the first step.
        next();

        // Override windowClosing event so that we can use the X-button
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The window's close button acts as Close only while Close is enabled, so the
                // dialog cannot be closed while StartPublishWorker has it disabled.
                if (btnCancel.isEnabled()) {
                    btnCancel.doClick();
                }
            }
        });
        // Enter triggers Next, which pairs with setNextEnabled moving focus onto it.
        getRootPane().setDefaultButton(btnNext);
    }

    public Shell getShell() {
        return shell;
    }

    void setNextEnabled(boolean enable) {
        // Focus goes to Next only when it is enabled, so pressing Enter then advances.
        btnNext.setEnabled(enable);
        if (enable) {
            btnNext.requestFocusInWindow();
        }
    }

    void setPreviousEnabled(boolean enable) {
        btnPrevious.setEnabled(enable);
    }

    /**
     * Disables the current panel and both buttons and shows the animated icon on Next while
     * background work runs; turning loading off does not re-enable the buttons, so callers call
     * setNextEnabled and setPreviousEnabled themselves afterwards.
     */
    void setLoadingState(boolean loading) {
        if (currentPanel != null) {
            currentPanel.setEnabled(!loading);
        }

        if (loading) {
            setNextEnabled(false);
            setPreviousEnabled(false);
            // Starting only when not running keeps repeated loading calls from restarting the
            // animation.
            if (!ticker.isRunning()) {
                ticker.start(new Component[]{btnNext});
            }
            // The disabled icon is set too because Next is disabled during loading and would
            // otherwise show no animation.
            btnNext.setDisabledIcon(ticker);
            btnNext.setIcon(ticker);
        } else {
            btnNext.setDisabledIcon(null);
            btnNext.setIcon(null);
            ticker.stop();
        }
    }

    /**
     * Go backward in the wizard procedure
     */
    private void previous() {
        // From progress, goes back to the settings step if one was built, else to the upload step
        // for destination-aware services, else to the profiles panel, mirroring the forward route.
        if (currentPanel == progress) {            
            if (settingsPanel != null) {                
                setPanel(settingsPanel); // return to publish settings panel
            } else if (isDestinationAware ()) {
                setPanel (uploadProfiles); // return to upload panel             
            } else {
                setPanel (profiles); // return to main panel
            }
        } else if (currentPanel == settingsPanel) {
            if (isDestinationAware()) {
                setPanel (uploadProfiles); // return to upload panel
            } else {
                setPanel (profiles);
            }
        } else if (currentPanel == uploadProfiles) {
            setPanel(profiles); // return to main panel
        } else if (currentPanel == chooseModelsPanel) {
            setPanel(profiles); // return to main panel
        } else if (currentPanel == filterModelsPanel) {
            setPanel(chooseModelsPanel);
        } else if (currentPanel == excelPanel) {
            setPanel (filterModelsPanel);
        }
    }

    private void next() {
        // Each branch advances from the panel now shown; some advance at once, others only in a
        // callback after background work.
        if (currentPanel == null) {
            setPanel (profiles); // select main panel
        } else if (currentPanel == profiles) {
            nextUploadProfileIfValid();
        } else if (currentPanel == uploadProfiles) {
            // The connection test reports asynchronously; on failure the buttons are restored and
            // the user stays on the upload panel with a message.
            setLoadingState(true);
            uploadProfiles.testConnection (success -> {
                setLoadingState(false);
                setNextEnabled(true);
                setPreviousEnabled(true);
                if (success) {
                    nextAfterDestinationSelection();
                } else {
                    JOptionPane.showMessageDialog(PublishWizard.this, langBundle.getString("PublishWizard.connectionFailed"));
                }
            });
        } else if (currentPanel == settingsPanel) {
            setPanel(progress); // Select progress panel
            startPublish();
        } else if (currentPanel == progress) {
            // do nothing
        } else if (currentPanel == chooseModelsPanel) {
            // Model calculation runs asynchronously and only its callback moves on to the filter
            // panel, after restoring the buttons.
            setLoadingState (true);
            chooseModelsPanel.calculateModels(new Runnable() {
                @Override
                public void run() {
                    setLoadingState (false);
                    setNextEnabled (true);
                    setPreviousEnabled (true);
                    setPanel (filterModelsPanel); // go to next page
                }
            });
        } else if (currentPanel == filterModelsPanel) {
            // Filters are computed right away from the first panel's selection; only an Excel
            // profile then moves on, otherwise the filter panel stays shown.
            filterModelsPanel.calculateFilters(chooseModelsPanel.getSelectedModels(), chooseModelsPanel.getPreliminaryStartModelID());
            if (publishProfile instanceof PublishExcelService.ExcelProfile) {
                setPanel(excelPanel); // go to next page
            }
        } else if (currentPanel == excelPanel) {
            // The Excel panel performs the last step itself with the filtered models; the wizard
            // does not change panel here.
            excelPanel.doNext (filterModelsPanel.getSelectedModels(), filterModelsPanel.getExcludedDescriptionTypes());
        }
    }

    private void nextUploadProfileIfValid () {
        // Stores the profile so later steps and editProfile use the one validated here.
        this.publishProfile = profiles.getSelectedProfile();
        // Excel filtering dialogs
        if (publishProfile instanceof PublishExcelService.ExcelProfile) {
            setPanel (chooseModelsPanel);
        } else {
            // Other types
            
            setLoadingState(true);
            
            // Validation runs in doInBackground off the event thread, and done() acts on the
            // result back on it.
            new SwingWorker<Boolean, Void> () {

                // Created with each worker, so every validation attempt starts from the default
                // title and description; the service fills it during validation.
                private final InvalidProfileDialog invalidDialog = new InvalidProfileDialog();
                
                @Override
                protected Boolean doInBackground() throws Exception {
                    return profiles.getSelectedService().validateBeforePublish (publishProfile, invalidDialog, session);                    
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any failure from doInBackground wrapped in
                        // ExecutionException.
                        boolean valid = get();
                        setLoadingState (false);

                        if (valid) {                        
                            // A valid profile goes to the upload step for destination-aware
                            // services, otherwise straight to settings or publishing.
                            if (isDestinationAware()) {
                                setPanel (uploadProfiles);
                            } else {
                                nextAfterDestinationSelection();
                            }
                        } else {
                            // An invalid profile keeps the user on the profiles panel with Next
                            // usable again; Previous stays off because this is the first step.
                            setNextEnabled (true);
                            setPreviousEnabled (false);

                            // When the service pointed to a profile field, the user may open the
                            // profile editor at that key; otherwise only the message is shown.
                            if (invalidDialog.isErrorInProfile()) {
                                if (invalidDialog.showEditProfileQuestionDialog()) {
                                    editProfile (invalidDialog.getKey());
                                }
                            } else {
                                invalidDialog.showMessage();
                            }

                        }
                        
                    } catch (ExecutionException ex) {
                        // Buttons are restored before the cause is rethrown unchecked on the event
                        // thread.
                        setLoadingState (false);
                        setNextEnabled (true);
                        throw new RuntimeException (ex.getCause());
                    } catch (InterruptedException ex) {
                        Logger.getLogger(PublishWizard.class.getName()).log(Level.SEVERE, "interrupted"); // Not expected, the task has already completed when done() runs
                    }
                }

            }.execute();
        }
    }

    private void setPanel (JPanel panel) {
        currentPanel = panel;

        // Each branch prepares its panel and the buttons; the panel is placed in the scroll pane
        // only at the end.
        if (panel == profiles) {
            profiles.setup();

            btnPrevious.setEnabled(false);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Next"));            
        } else if (panel == uploadProfiles) {
            // The settings panel is prepared on entering the upload step so the Next label can
            // read Publish when no settings step will follow.
            PublishService service = profiles.getSelectedService();
            prepareSettingsPanel (service, uploadProfiles.getSelectedProfile());

            uploadProfiles.setup();

            btnPrevious.setEnabled(true);
            btnNext.setText(langBundle.getString(settingsPanel == null ? "Publish" : "Next"));
        } else if (panel == settingsPanel) {
            btnPrevious.setEnabled(true);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Publish"));
            settingsPanel.setup();
        } else if (panel == progress) {
            // Next is left as it was here; StartPublishWorker disables it when publishing starts.
            btnPrevious.setEnabled(true);            
            progress.init();
        } else if (panel == chooseModelsPanel) {
            chooseModelsPanel.init();
        } else if (panel == filterModelsPanel) {
            filterModelsPanel.init();
        } else if (panel == excelPanel) {
            excelPanel.init();
        }

        // Shown last, after the branch above has run its setup or init on the panel.
        scrollPane.setViewportView(panel);
    }

    /**
     * Prerequisite: profiles.getSelectedService() != null
     */
    private void nextAfterDestinationSelection() {
        // Upload profile is null for services that are not destination aware; with no settings
        // editor, publishing starts at once on the progress panel.
        PublishService service = profiles.getSelectedService();
        UploadProfile uploadProfile = isDestinationAware() ? uploadProfiles.getSelectedProfile() : null;

        prepareSettingsPanel (service, uploadProfile);
        if (settingsPanel == null) {
            // no setting UI. Skip
            setPanel (progress);
            startPublish();
        } else {
            setPanel (settingsPanel);
        }
    }

    private void prepareSettingsPanel (PublishService service, UploadProfile uploadProfile) {
        // Reuses the existing panel only when the service is the same object and both profiles are
        // equal to the ones it was built for; for example, going back and picking another upload
        // profile builds a new editor, while the same choices keep the old panel with its edits.
        PublishProfile profile = profiles.getSelectedProfile();
        if (settingsPanel == null || service != settingsService
                || !Objects.equals(profile, settingsProfile) || !Objects.equals(uploadProfile, settingsUploadProfile)) {
            // The editor receives the shared publishProperties map, the same map later passed to
            // publish.
            JComponent editor = service.getPublishSettingsEditor(profile, uploadProfile, publishProperties);
            if (editor != null) {
                settingsPanel = new PublishSettingsPanel(this, editor);
                settingsService = service;
                settingsProfile = profile;
                settingsUploadProfile = uploadProfile;
            } else {
                // Clearing every cached field makes the next call ask the service again, and
                // callers read the null panel as no settings step.
                settingsPanel = null;
                settingsService = null;
                settingsProfile = null;
                settingsUploadProfile = null;
            }
        }
    }

    /**
     * Needs a selected service; with none, the call on null throws NullPointerException.
     */
    private boolean isDestinationAware () {
        return isDestinationAware (profiles.getSelectedService());
    }

    private boolean isDestinationAware (PublishService service) {
        return service.isDestinationAware();
    }

    private void startPublish() {
        // A new worker each time, since a SwingWorker is designed to be executed only once.
        new StartPublishWorker ().execute();
    }
    
    private void editProfile (PublishService.ProfileEditorKey key) {
        // Requires the validated profile to be mutable; otherwise the cast throws
        // ClassCastException.
        profiles.editProfile ((MutablePublishProfile) publishProfile, key);
    }

    /**
     * Collects the service's explanation during validation; the defaults set in the constructor
     * are shown if the service sets no title or description.
     */
    private class InvalidProfileDialog implements PublishService.InvalidMessage {
        private String title, description, keyTitle, keyQuestion;
        private PublishService.ProfileEditorKey key;

        public InvalidProfileDialog () {
            this.title = "Invalid profile";
            this.description = "This profile is not valid";
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setErrorInProfile (String titile, String question, PublishService.ProfileEditorKey key) {
            this.key = key;
            this.keyTitle = titile;
            this.keyQuestion = question;
        }

        public boolean isErrorInProfile () {
            // A non-null key marks a problem the user can fix in the profile editor, choosing the
            // edit question over the plain message.
            return key != null;
        }

        public void showMessage () {
            JOptionPane.showMessageDialog(PublishWizard.this, description, title, JOptionPane.INFORMATION_MESSAGE);
        }

        public boolean showEditProfileQuestionDialog () {
            int result = JOptionPane.showConfirmDialog(PublishWizard.this, keyQuestion, keyTitle, JOptionPane.YES_NO_OPTION);
            // True only for Yes; No or closing the question gives false.
            return result == JOptionPane.YES_OPTION;
        }

        public PublishService.ProfileEditorKey getKey() {
            return this.key;
        }
    }

    /**
     * Perform the publishing
     */
    private class StartPublishWorker extends SwingWorker<Void, Object> {

        /**
         * Captured in the constructor, which runs on the event thread in startPublish, so
         * doInBackground does not read the selection panels.
         */
        private final UploadProfile uploadProfile;
        private final UploadService uploadService;
        private final PublishProfile mtProfile;
        private final PublishService publishService;

        public StartPublishWorker () {
            this.mtProfile = profiles.getSelectedProfile();
            this.publishService = profiles.getSelectedService();
            
            if (isDestinationAware (publishService)) {
                uploadProfile = uploadProfiles.getSelectedProfile();
                uploadService = uploadProfiles.getSelectedService();
            } else {
                uploadProfile = null;
                uploadService = null;
            }

            // Prepares the progress panel and disables Close until done() re-enables it, which
            // also blocks the window close button.
            progress.setUploadProfile(uploadProfile);
            progress.setPublishProfile(mtProfile);
            progress.start();
            btnCancel.setEnabled(false);
            btnCancel.setText(langBundle.getString("Close"));
            btnNext.setEnabled(false);
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            if (uploadService != null) {
                // An upload validation message lets the user stop before anything is published.
                UploadValidationMessage validationMessage = uploadService.getValidationMessage(publishService.isAlwaysOverwrite(mtProfile), uploadProfile);
                if (validationMessage != null) {

                    boolean canContinue = validationMessage.showMessage(PublishWizard.this);
                    if (!canContinue) {
                        // Marks the progress as aborted and returns; done() still re-enables
                        // Close.
                        progress.aborted();
                        return null;
                    }
                }
            }


            // Caches are cleared before publishing; a missing service or a failure is only logged
            // and publishing continues.
            try {
                DocumentCacheControl cacheControl =
                        ExtensionFramework.getService(DocumentCacheControl.class);
                if (cacheControl != null) {
                    LOG.info("Clearing document caches before publishing");
                    cacheControl.clearCaches();
                } else {
                    LOG.warning(DocumentSourceCacheControl.class.getName() + " could not be found, no cache is cleared");
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to clear document caches", ex);
            }

            // Taken before publishing so that only reports produced during this publish become
            // warnings.
            var docReporter = DocReporter.create();
            
            // Subscribers are notified only when there is an upload profile that asks for it.
            publishService.publish(mtProfile, uploadProfile, progress, publishProperties, uploadProfile != null && uploadProfile.isNotifySubscribers(), session);
            
            // Reports are turned into warnings only when a document source reporter service
            // exists.
            docReporter.ifPresent(r -> r.report(progress::logWarning));
            
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                // A full disk is recognized by the exact message of an IOException two causes
                // deep; the dialog is hidden and a localized error shown instead of the progress
                // report.
                if (cause.getCause() instanceof IOException) {
                    final IOException ioCause = (IOException) cause.getCause();
                    if ("There is not enough space on the disk".equals(ioCause.getMessage())) {
                        PublishWizard.this.setVisible(false);                        
                        JOptionPane.showMessageDialog (PublishWizard.this.rootPane, langBundle.getString("PublishWizard.noSpaceLeft"), "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                progress.exception(ex);
            } catch (Exception ex) {
                // Any other failure from get() is reported on the progress panel.
                progress.exception(ex);
            } finally {
                // Runs on every outcome, including the disk-full return, so the dialog can always
                // be closed.
                btnCancel.setEnabled(true);
            }
        }        
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCancel = new JButton();
        btnPrevious = new JButton();
        btnNext = new JButton();
        scrollPane = new JScrollPane();

        // Closing goes only through the windowClosing listener added in the constructor, which
        // checks whether Close is enabled.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnPrevious.setText("Previous");
        // Both start disabled; the constructor's first next() enables Next on the profiles panel.
        btnPrevious.setEnabled(false);
        btnPrevious.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });

        btnNext.setText("Next");
        btnNext.setEnabled(false);
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(546, Short.MAX_VALUE)
                .addComponent(btnPrevious)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnNext)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancel)
                .addContainerGap())
            .addComponent(scrollPane)
        );

        // Gives the three buttons one shared width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnNext, btnPrevious});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnNext)
                    .addComponent(btnPrevious))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // On the progress panel, that panel is disposed as well before the dialog.
        if (currentPanel == progress) {
            progress.dispose();
        }
        this.dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnNextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
        next();
    }//GEN-LAST:event_btnNextActionPerformed

    private void btnPreviousActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPreviousActionPerformed
        previous();
    }//GEN-LAST:event_btnPreviousActionPerformed

    /**
     * Remembers the newest report id when created; report() turns every newer report into warning
     * texts.
     */
    private static class DocReporter {
        private final long lastSeenId;
        private final DocumentSourceReporter reporter;
        
        public static Optional<DocReporter> create() {
            var reporter = ExtensionFramework.getService(DocumentSourceReporter.class);
            if (reporter == null ){
                return Optional.empty();
            }
            // 0 when no report exists yet, so all reports after id 0 are fetched later.
            long lastSeenId = reporter.getLatestReport().map(DocumentSourceReporter.Report::id).orElse(0L);
            return Optional.of(new DocReporter(lastSeenId, reporter));
        }
        
        private DocReporter(long lastSeenId, DocumentSourceReporter reporter) {
            this.lastSeenId = lastSeenId;
            this.reporter = Objects.requireNonNull(reporter);
        }
        
        public void report(Consumer<String> logWarning) {
            List<DocumentSourceReporter.Report> allReports = reporter.getReportsAfter(lastSeenId);
            allReports.forEach(report -> {
                // Missing documents give one warning: a header naming the document source, then
                // one bullet line per id, e.g. ids a and b add "\n• a\n• b".
                List<String> missing = report.problems().getOrDefault(DocumentSourceReporter.Problem.MISSING, List.of());
                if (!missing.isEmpty()) {
                    var builder = new StringBuilder();
                    builder.append(langBundle.getString("publishWizard.pluginMissingDoc").formatted(report.docSourceName()));
                    for (String id:missing) {
                        builder.append("\n•"  + " ").append(id);
                    }
                    logWarning.accept(builder.toString());
                }

                // Unasked documents give a longer warning: the ids, then the report date with the
                // requested ids, then the returned ids, each list in bullet lines with blank lines
                // between sections.
                List<String> unasked = report.problems().getOrDefault(DocumentSourceReporter.Problem.UNASKED, List.of());
                if (!unasked.isEmpty()) {
                    var builder = new StringBuilder();
                    builder.append(langBundle.getString("publishWizard.pluginError").formatted(report.docSourceName()));
                    for (String id:unasked) {
                        builder.append("\n•"  + " ").append(id);
                    }
                    builder.append("\n\n");
                    builder.append(report.date().toString()).append(" ");
                    builder.append(langBundle.getString("publishWizard.pluginErrorWhen"));
                    for (String id:report.requestedIDs()) {
                        builder.append("\n•"  + " ").append(id);
                    }
                    builder.append("\n\n").append(langBundle.getString("publishWizard.pluginErrorThen"));
                    for (String id:report.returnedIDs()) {
                        builder.append("\n•"  + " ").append(id);
                    }
                    logWarning.accept(builder.toString());
                }
                
                List<String> editionCheckFailures = report.problems().get(DocumentSourceReporter.Problem.UNASKED);
            });
        }
    }    
}
