/*
 * Shows the progress of one publish run inside the publish wizard and reports the same state to
 * the application shell. A background task drives it through the ProgressCallback methods: start,
 * then startProgress, then startStep, stepProgress and stepDescription as work advances, and
 * finally one of finished, aborted or exception. UI changes are queued onto the Swing event
 * thread, and listeners receive "progress", "text" and "complete" property events through
 * Shell.StatusProgress. The total bar counts 100 units per step, so the step index and the percent
 * within the step can be read back from its value. If the wizard was minimized when a run
 * succeeds, a shell notification and a status icon lead the user back to the result.
 */
package galvovan.publish.wizard;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * This panel shows the user the progress of publishing.
 * When the task is completed it also presents the user with links to the final result.
 * 
 */
public class ProgressPanel extends JPanel implements ProgressCallback, Shell.StatusProgress {

    /**
     * Loaded once for the class. Keys such as "Publish_to:" and
     * "ProgressPanel.publishingDescription" are used as String.format patterns with one %s
     * argument.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * Set only by a confirmed click on the Abort button and reset by start. The running task
     * learns of the request through isUserAborting.
     */
    private boolean aborted = false;
    /**
     * Set by aborted, exception, finished and a confirmed abort, reset by start, and reported by
     * isComplete.
     */
    private boolean completed = false;
    /**
     * Set only by exception and reset by start. When finished runs later, this flag sends it into
     * the failure branch.
     */
    private boolean error = false;
    private final PublishWizard wizard;
    /**
     * May be null. finished checks it for null before every use, and the open buttons that
     * dereference it are shown only when it is non-null.
     */
    private UploadProfile uploadProfile;
    /**
     * Dereferenced without a null check when the completion notification is built and in the
     * status icon tooltip, so it must be set before either can run.
     */
    private PublishProfile publishProfile;
    
    /**
     * A single instance is kept so that removeIcon receives the same object that showIcon was
     * given.
     */
    private final PublishStatusIcon publishStatusIcon = new PublishStatusIcon();
    
    /**
     * Replaces the designer placeholder texts with localized strings. The four buttons stay hidden
     * until start or finished decides which ones apply.
     */
    public ProgressPanel(PublishWizard w) {
        this.wizard = w;
        initComponents();
        lblPublishTo.setText(langBundle.getString("Publish_to:"));
        lblStep.setText(langBundle.getString("Current_step"));
        lblTotal.setText(langBundle.getString("Total_progress"));
        btnOpenBrowser.setText(langBundle.getString("Open_in_browser"));
        btnOpenBrowser.setVisible(false);
        btnOpenFolder.setText(langBundle.getString("Open_folder"));
        btnOpenFolder.setVisible(false);
        btnCancel.setText(langBundle.getString("Abort"));
        btnCancel.setVisible(false);
        btnMinimize.setText(langBundle.getString("ProgressPanel.minimize"));
        btnMinimize.setVisible(false);
        pcs = new PropertyChangeSupport(this);
    }
    
    /**
     * @return <code>true</code> if the user requested abort
     */
    public boolean isUserAborting() {
        // Reports only the Abort confirmation. It does not mean the task has stopped.
        return aborted;
    }
    
    /**
     * Resets the visuals for a new run and clears any earlier warnings. The warning area takes a
     * plain JLabel's font so that its text looks like the rest of the panel.
     */
    public void init() {
        wizard.setTitle(langBundle.getString("PublishWizard.publishing"));
        btnOpenBrowser.setVisible(false);
        btnOpenFolder.setVisible(false);
        prgStep.setValue(0);
        prgStep.setIndeterminate(false);
        prgTotal.setValue(0);
        textWarning.setFont((new JLabel()).getFont());
        textWarning.setText("");
    }
    
    /**
     * A null profile clears the label. Otherwise the profile's toString result fills the pattern's
     * %s, and the html wrapper lets the JLabel render and wrap long targets.
     */
    public void setUploadProfile(UploadProfile profile) {
        this.uploadProfile = profile;
        if(profile == null) {
            lblPublishTo.setText("");
        } else {
            lblPublishTo.setText(String.format("<html>%s</html>", String.format(langBundle.getString("Publish_to:"), this.uploadProfile.toString())));
        }
    }
    
    /**
     * The profile must be non-null because getTitle is called on it at once.
     */
    public void setPublishProfile(PublishProfile profile) {
        this.publishProfile = profile;
        lblPublishProfile.setText(String.format("<html>%s</html>", String.format(langBundle.getString("Publish_profile:"), this.publishProfile.getTitle())));
    }
    
    /**
     * Call this method when the task is starting.
     */
    public void start() {
        // All three flags are reset so the panel can be reused for another run.
        aborted = false;
        error = false;
        completed = false;
        // Going back in the wizard is blocked while the task runs. finished and aborted enable it
        // again.
        wizard.setPreviousEnabled(false);
        prgStep.setValue(0);
        prgTotal.setValue(0);
        btnCancel.setVisible(true);
        btnCancel.setEnabled(true);
        btnMinimize.setVisible(true);
        btnMinimize.setEnabled(true);
        // Pressing Enter during the run minimizes the wizard instead of triggering some other
        // button.
        getRootPane().setDefaultButton(btnMinimize);
        lblStep.setText(langBundle.getString("Listing_available_models"));
        // The step bar stays indeterminate until the first startStep sets its mode.
        prgStep.setIndeterminate(true);
        prgStep.setEnabled(true);
        prgTotal.setEnabled(true);
        // Registers this panel with the shell, which follows it through the property listeners
        // added below.
        wizard.getShell().showProgress(this);
    }

    /**
     * Call this method when the task has ended and the user aborted it.
     */
    public void aborted() {
        // The flag is set at once on the calling thread, while the visible reset waits for the
        // event thread.
        completed = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // PropertyChangeSupport fires only when the old and new values differ. false to
                // true always differs, so listeners are notified on every call.
                pcs.firePropertyChange("complete", false, true);
                wizard.setPreviousEnabled(true);
                wizard.setNextEnabled(false);
                lblStep.setText(langBundle.getString("Aborted_by_user"));
                btnCancel.setVisible(false);
                btnMinimize.setVisible(false);
                btnOpenBrowser.setVisible(false);
                btnOpenFolder.setVisible(false);
                prgStep.setIndeterminate(false);
                prgStep.setValue(0);
                prgTotal.setValue(0);
            }
        });
    }
    
    /**
     * Call this method when the task has ended because an error occurred.
     * @param ex the error that ended the task
     */
    public void exception(final Exception ex) {
        // Flags are set before any dialog so that isComplete already reports true. An
        // UploadException shows its own localized message, and an IOException shows a generic
        // localized I/O message. Any other exception disposes the wizard and is rethrown, wrapped,
        // on the event thread.
        error = true;
        completed = true;
        pcs.firePropertyChange("complete", false, true);
        if(ex instanceof UploadException) {
            JOptionPane.showMessageDialog(ProgressPanel.this, ex.getLocalizedMessage(), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        } else if (ex instanceof IOException) {
            
            final String title = langBundle.getString("PublishWizard.ioErrorTitle");
            final String message = langBundle.getString("PublishWizard.ioErrorMessage");
            JOptionPane.showMessageDialog(ProgressPanel.this, message, title, JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        } else {
            // The rethrow happens inside the queued Runnable, so it reaches the event thread's
            // uncaught-exception handling and not the caller of this method.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    wizard.dispose();
                    throw new RuntimeException(ex);
                }
            });
        }
    }
    
    /**
     * Call this method when the task has completed.
     * 
     */
    public void finished() {
        // Handles both outcomes. Whether the run counts as a success depends only on the error
        // flag, which exception may have set earlier.
        completed = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                
                pcs.firePropertyChange("complete", false, true);
                
                wizard.setPreviousEnabled(true);
                wizard.setNextEnabled(false);
                prgStep.setIndeterminate(false);
                btnCancel.setVisible(false);
                btnMinimize.setVisible(false);
                
                if(!error) {
                    // Both bars are forced to full, because the last stepProgress call may not
                    // have reached 100.
                    prgStep.setValue(prgStep.getMaximum());
                    prgTotal.setValue(prgTotal.getMaximum());
                    lblStep.setText(langBundle.getString("Finished"));
                    btnOpenBrowser.setVisible(uploadProfile != null && uploadProfile.isWebbable());
                    btnOpenFolder.setVisible(uploadProfile != null && uploadProfile.isBrowsable());
                    // The default button prefers the web target, then the folder, and otherwise no
                    // button. For example, a profile that is both webbable and browsable makes
                    // Enter open the browser.
                    getRootPane().setDefaultButton(uploadProfile != null && uploadProfile.isWebbable()
                        ? btnOpenBrowser 
                        : uploadProfile != null && uploadProfile.isBrowsable()
                            ? btnOpenFolder
                            : null);
                    // Only successful runs with a target profile are recorded as recent
                    // publications.
                    if(uploadProfile != null) {
                        (new RecentPublications()).addLocation(uploadProfile);
                    }
                } else {
                    prgStep.setValue(0);
                    prgTotal.setValue(0);
                    lblStep.setText(langBundle.getString("ProgressPanel.publishFailed"));
                    btnOpenBrowser.setVisible(false);
                    btnOpenFolder.setVisible(false);
                }

                // The notification appears only after a minimized run that succeeded. If the
                // wizard is visible, the user already sees the buttons on this panel.
                if(!wizard.isVisible() && !error) {
                    wizard.getShell().showIcon(publishStatusIcon);
                    ShellNotificationHTML html = ShellNotificationHTML.create()
                        .paragraph(String.format(langBundle.getString("ProgressPanel.publishCompleteDescription"), publishProfile.getTitle()));
                    if(uploadProfile != null && uploadProfile.isWebbable()) {
                          // Link id 0 opens the web URL, then removes the status icon and closes
                          // the wizard.
                          html = html.link(langBundle.getString("ProgressPanel.publishCompleteNoteLinkWeb"), 0, (buttonId) -> {
                              browse(uploadProfile.getURL());
                              wizard.getShell().removeIcon(publishStatusIcon);
                              wizard.dispose();
                          });
                    }
                    // A blank paragraph separates the two links when both are present.
                    if(uploadProfile != null && uploadProfile.isWebbable() && uploadProfile.isBrowsable()) {
                        html = html.paragraph("");
                    }
                    if(uploadProfile != null && uploadProfile.isBrowsable()) {
                          // Link id 1 opens the folder. If getBrowsableURL throws, the error is
                          // only logged, and the icon and the wizard stay in place.
                          html = html.link(langBundle.getString("ProgressPanel.publishCompleteNoteLinkFolder"), 1, (buttonId) -> {
                             try {
                                browse(uploadProfile.getBrowsableURL());
                                wizard.getShell().removeIcon(publishStatusIcon);
                                wizard.dispose();
                            } catch (MalformedURLException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            }
                        });
                    }
                    wizard.getShell().addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO, langBundle.getString("ProgressPanel.publishCompleteTitle"),html));
                }
            }
        });
    }

    public void log(String msg) {
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, msg);
    }

    /**
     * Each step gets 100 units, plus one extra block so the last step's own 100 percent fits. For
     * example, stepCount 3 gives a maximum of 400, and step 3 at 50 percent gives 350 of 400,
     * which reports 88.
     */
    public void startProgress(final int stepCount) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                prgTotal.setMaximum(100 * (stepCount + 1));
                prgStep.setEnabled(true);
                prgTotal.setEnabled(true);
            }
        });
    }

    public void startStep(final int step, final String description, final boolean indeterminate) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                
                // getPercentComplete returns 0.0 to 1.0, so this is the total progress as a whole
                // percent, captured before the bar changes.
                int oldValue = Math.round((float) prgTotal.getPercentComplete() * (float) 100);
                
                // Jumps the total to the start of this step's 100-unit block. Any leftover percent
                // from the previous step is dropped.
                prgTotal.setValue(100 * step);
                prgStep.setIndeterminate(indeterminate);
                prgStep.setValue(0);
                
                // The old description is built from the label before it is replaced, so listeners
                // receive both the previous and the new formatted text.
                String oldDescription = String.format(langBundle.getString("ProgressPanel.publishingDescription"), lblStep.getText());
                
                lblStep.setText(description);
                
                // An int firePropertyChange is skipped when the rounded percent is unchanged, so
                // listeners see only visible changes.
                pcs.firePropertyChange("progress", oldValue, Math.round((float) prgTotal.getPercentComplete() * (float) 100));
                pcs.firePropertyChange("text", oldDescription, String.format(langBundle.getString("ProgressPanel.publishingDescription"), description));
            }
        });
    }

    public void stepDescription(final String description) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                
                String oldDescription = String.format(langBundle.getString("ProgressPanel.publishingDescription"), lblStep.getText());
                
                lblStep.setText(description);
                
                pcs.firePropertyChange("text", oldDescription, String.format(langBundle.getString("ProgressPanel.publishingDescription"), description));
            }
        });
    }

    /**
     * Expects a percent within the current step, on the step bar's default 0 to 100 scale.
     */
    public void stepProgress(final int percent) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                
                prgStep.setValue(percent);
                // The current step is recovered by integer division of the total value. For
                // example, a total of 250 gives step 2, and stepProgress(40) then sets it to 240.
                // A percent of 100 would fill the block, so later calls would read the next step.
                int step = prgTotal.getValue() / 100;
                
                int oldValue = Math.round((float) prgTotal.getPercentComplete() * (float) 100);
                
                prgTotal.setValue((100 * step) + percent);
                
                pcs.firePropertyChange("progress", oldValue, Math.round((float) prgTotal.getPercentComplete() * (float) 100));
            }
        });
    }

    /**
     * Removes the status icon that finished may have added to the shell.
     */
    public void dispose() {
        wizard.getShell().removeIcon(publishStatusIcon);
    }

    /**
     * Opens a URL in the system handler. Any failure is logged and not shown to the user.
     */
    private void browse(URL url){
        try {
            URI uri;
            try {
                uri = url.toURI();
            } catch (URISyntaxException e) {
                // toURI rejects URLs with characters that are illegal in a URI. The multi-argument
                // URI constructor quotes such characters instead.
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            }

            if(Application.WINDOWS && uri.toString().startsWith("file:////")) {
                // collapse UNC-style file URIs to the "file://" form
                String path = uri.toString().replace("file:////", "file://");
                uri = new URI(path);
            } else if(Application.MAC_OS_X && !uri.toString().startsWith("http://") && !uri.toString().startsWith("https://")) {
                ProcessBuilder pb = new ProcessBuilder( "open", uri.getPath());
                pb.start();
                return;
            }
            
            // Web URLs on every platform, and all URIs on other systems, go to the desktop's
            // default handler.
            Desktop.getDesktop().browse(uri);
        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        lblStep = new JLabel();
        prgStep = new JProgressBar();
        lblTotal = new JLabel();
        prgTotal = new JProgressBar();
        lblPublishTo = new JLabel();
        jPanel2 = new JPanel();
        btnOpenFolder = new JButton();
        btnOpenBrowser = new JButton();
        btnCancel = new JButton();
        btnMinimize = new JButton();
        lblPublishProfile = new JLabel();
        jScrollPane2 = new JScrollPane();
        textWarning = new JTextArea();

        // The designer texts set in this method are placeholders that the constructor overwrites
        // with localized strings.
        lblStep.setText("Current step...");

        prgStep.setEnabled(false);

        lblTotal.setText("Total progress");

        prgTotal.setEnabled(false);

        // Stacks the step label and bar above the total label and bar with zero side gaps, so both
        // bars span the full width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(prgTotal, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(prgStep, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblStep, GroupLayout.Alignment.LEADING)
                    .addComponent(lblTotal, GroupLayout.Alignment.LEADING))
                .addGap(0, 0, 0))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblStep)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prgStep, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblTotal)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prgTotal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblPublishTo.setText("Publish to:");

        btnOpenFolder.setText("Open folder");
        btnOpenFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenFolderActionPerformed(evt);
            }
        });
        jPanel2.add(btnOpenFolder);

        btnOpenBrowser.setText("Open in browser");
        btnOpenBrowser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenBrowserActionPerformed(evt);
            }
        });
        jPanel2.add(btnOpenBrowser);

        btnCancel.setText("Abort");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel2.add(btnCancel);

        btnMinimize.setText("Minimize");
        btnMinimize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMinimizeActionPerformed(evt);
            }
        });
        jPanel2.add(btnMinimize);

        lblPublishProfile.setText("Publish profile:");

        // The warning area is read-only, word-wrapped and transparent inside a borderless scroll
        // pane, so that it reads like plain panel text and scrolls only when warnings pile up.
        jScrollPane2.setBorder(null);
        jScrollPane2.setOpaque(false);

        textWarning.setEditable(false);
        textWarning.setColumns(20);
        textWarning.setLineWrap(true);
        textWarning.setRows(5);
        textWarning.setWrapStyleWord(true);
        textWarning.setOpaque(false);
        jScrollPane2.setViewportView(textWarning);

        // The top-level layout stacks the profile labels, the progress block, the button row at a
        // fixed height of 33, and the warning area. The warning area starts at 127 and takes any
        // extra height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblPublishProfile)
                            .addComponent(lblPublishTo))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblPublishProfile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblPublishTo)
                .addGap(9, 9, 9)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnOpenBrowserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenBrowserActionPerformed
        // Reachable only after finished has made this button visible, which requires a non-null,
        // webbable profile.
        browse(uploadProfile.getURL());
    }//GEN-LAST:event_btnOpenBrowserActionPerformed

    /**
     * A confirmed abort marks the run as aborted and complete and notifies listeners, but it does
     * not stop the task. The task must see isUserAborting and then call aborted, which resets the
     * panel and fires "complete" again.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        int result = JOptionPane.showConfirmDialog(this, langBundle.getString("ProgressPanel.abortMessage"), langBundle.getString("title"), JOptionPane.YES_NO_OPTION);
        if(result == JOptionPane.YES_OPTION) {
            aborted = true;
            btnCancel.setEnabled(false);
            btnMinimize.setEnabled(false);
            completed = true;
            pcs.firePropertyChange("complete", false, true);
        }
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnOpenFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenFolderActionPerformed
        try {
            // getBrowsableURL can throw MalformedURLException. It is logged, and nothing opens.
            browse(uploadProfile.getBrowsableURL());
        } catch (MalformedURLException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
    }//GEN-LAST:event_btnOpenFolderActionPerformed

    private void btnMinimizeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMinimizeActionPerformed
        // Only hides the wizard. The run continues, and finished later checks this hidden state to
        // decide whether to post a notification.
        wizard.setVisible(false);
    }//GEN-LAST:event_btnMinimizeActionPerformed

    public boolean isGUI() {
        return true;
    }

    public void logWarning(String msg) {
        // Each warning is followed by a blank line so that entries stay apart. init clears the
        // whole area.
        textWarning.append(langBundle.getString("Warning:") + " " + msg + "\n\n");
    }
    
    /**
     * Backs the listener methods below. It carries "progress" as a whole percent of the total,
     * "text" as the localized publishing description, and "complete" as false to true.
     */
    private final PropertyChangeSupport pcs;
   
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    @Override
    public String getText() {
        // Returns the raw step label, while "text" events carry the formatted publishing
        // description.
        return lblStep.getText();
    }

    @Override
    public int getProgress() {
        // Returns raw total-bar units of 100 per step, not the percent sent in "progress" events.
        // For example, this returns 350 where the event reported 88.
        return prgTotal.getValue();
    }

    public boolean isComplete() {
        return completed;
    }

    @Override
    public Action getOnClickAction() {
        // A new action and icon are created on each call. Clicking the action only shows the
        // wizard again.
        Action action = new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                wizard.setVisible(true);
            }
        };
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png")));
        action.setEnabled(true);
        return action;
    }
    
    /**
     * Status icon placed in the shell after a minimized run succeeds. Its state never changes, so
     * the listener methods do nothing, and clicking it removes the icon and shows the wizard
     * again.
     */
    private class PublishStatusIcon implements Shell.StatusIcon {

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png"));
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public void setPopupUtil(Shell.PopupUtil popupUtil) {
            // NOP
        }

        @Override
        public Optional<String> getToolTipText() {
            // Depends on publishProfile having been set, as the notification text does.
            return Optional.of(String.format(langBundle.getString("ProgressPanel.publishCompleteDescription"), publishProfile.getTitle()));
        }

        @Override
        public void clicked() {
            // The icon removes itself first, so reopening the wizard leaves no stale entry in the
            // shell.
            wizard.getShell().removeIcon(this);
            wizard.setVisible(true);
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            // NOP
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            // NOP
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnMinimize;
    private JButton btnOpenBrowser;
    private JButton btnOpenFolder;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JLabel lblPublishProfile;
    private JLabel lblPublishTo;
    private JLabel lblStep;
    private JLabel lblTotal;
    private JProgressBar prgStep;
    private JProgressBar prgTotal;
    private JTextArea textWarning;
    // End of variables declaration//GEN-END:variables
}
