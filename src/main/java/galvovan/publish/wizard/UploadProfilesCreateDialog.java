/*
 * Modal dialog for a new upload profile whose form shows the folder row only when the service is a
 * FileCopyUploadService, prefilled with that service's default folder. OK validates the form, asks
 * the service for a profile from title and description, sets the folder on folder profiles,
 * disposes the dialog and only then fills and runs the callback. Cancel or closing the window just
 * disposes, so the callback runs only after a successful creation.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * Asks for the title, description and (for a folder destination) the folder
 * of a new upload profile, creates it with its service and hands it to the
 * callback, which saves it.
 */
public class UploadProfilesCreateDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(UploadProfilesCreateDialog.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    /**
     * Told the created profile, and whether its creation was cancelled, before it runs.
     */
    public interface CallbackRunnable extends Runnable {

        /**
         * Receives the profile the dialog created, before run is called.
         */
        void setProfile(UploadProfile profile);

        /**
         * This dialog only ever passes false, just before running the callback.
         */
        void setCancel(boolean isCancel);
    }

    private final UploadService service;
    private final CallbackRunnable callback;
    private final UploadProfileForm form;

    public UploadProfilesCreateDialog(PublishWizard wizard, UploadService service, CallbackRunnable callback) {
        super(wizard, BUNDLE.getString("UploadProfilesCreateDialog.title"), true);
        this.service = service;
        this.callback = callback;
        form = new UploadProfileForm(service instanceof FileCopyUploadService);
        // The default folder is set even when the folder row is hidden; it is read only for a
        // FileCopyUploadProfile.
        form.setValues("", null, FileCopyUploadService.defaultFolder());

        JButton ok = new JButton(BUNDLE.getString("Ok"));
        ok.addActionListener(e -> create());
        JButton cancel = new JButton(BUNDLE.getString("Cancel"));
        // Cancelling leaves the callback untouched, so the caller learns nothing of it.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter triggers create through the default button, with the same validation as a click.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    private void create() {
        // validateInput returns a bundle key, looked up here for the warning; the dialog stays
        // open so the user can correct the input.
        String missing = form.validateInput();
        if (missing != null) {
            JOptionPane.showMessageDialog(this, BUNDLE.getString(missing), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        UploadProfile profile;
        try {
            // A failed creation is logged and shown with the exception's message, and the dialog
            // stays open for another try.
            profile = service.createProfile(form.getTitle(), form.getDescription());
        } catch (UploadProfileException ex) {
            LOG.log(Level.SEVERE, "Could not create an upload profile", ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), BUNDLE.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // createProfile takes only title and description, so the folder is set on the profile
        // afterwards.
        if (profile instanceof FileCopyUploadProfile) {
            ((FileCopyUploadProfile) profile).setFolder(form.getFolder());
        }
        // The dialog is gone before the callback runs, so anything the callback opens or saves
        // happens with this dialog already closed.
        dispose();
        callback.setProfile(profile);
        callback.setCancel(false);
        callback.run();
    }
}
