/*
 * One flag, whether the profile is a FileCopyUploadProfile, decides the folder row, whether the
 * fields are editable, what OK does and whether Cancel is visible. For any other profile OK merely
 * closes, so onSave never runs for it. For a folder profile, apply validates, writes the three
 * values into the profile, disposes the dialog and then runs onSave.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * Edits the title, description and folder of a folder upload profile; on OK
 * the changes are applied and onSave runs, which saves the profile. Profiles
 * of other upload services are shown read only.
 */
public class UploadProfilesEditDialog extends JDialog {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final UploadProfile profile;
    private final Runnable onSave;
    private final UploadProfileForm form;

    public UploadProfilesEditDialog(PublishWizard wizard, UploadService service, UploadProfile profile, Runnable onSave) {
        super(wizard, BUNDLE.getString("UploadProfilesEditDialog.title"), true);
        this.profile = profile;
        this.onSave = onSave;
        boolean folderProfile = profile instanceof FileCopyUploadProfile;
        form = new UploadProfileForm(folderProfile);
        form.setValues(profile.getTitle(), profile.getDescription(),
                folderProfile ? ((FileCopyUploadProfile) profile).getFolder() : null);
        // Fields of a profile that is not a folder profile are shown locked, since OK never writes
        // them back.
        form.setEditable(folderProfile);

        JButton ok = new JButton(BUNDLE.getString("Ok"));
        ok.addActionListener(e -> {
            if (folderProfile) {
                apply();
            } else {
                dispose();
            }
        });
        JButton cancel = new JButton(BUNDLE.getString("Cancel"));
        cancel.addActionListener(e -> dispose());
        // The read-only view offers only OK, as there is nothing to cancel.
        cancel.setVisible(folderProfile);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        // Closing the window disposes without applying, the same as Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    private void apply() {
        // Nothing is written to the profile until validation passes, so a rejected edit leaves it
        // unchanged.
        String missing = form.validateInput();
        if (missing != null) {
            JOptionPane.showMessageDialog(this, BUNDLE.getString(missing), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // apply is reached only when folderProfile is true, so the profile is a
        // FileCopyUploadProfile here.
        FileCopyUploadProfile folderProfile = (FileCopyUploadProfile) profile;
        folderProfile.setTitle(form.getTitle());
        folderProfile.setDescription(form.getDescription());
        folderProfile.setFolder(form.getFolder());
        // Disposed before onSave runs, so the save happens with the dialog already closed.
        dispose();
        onSave.run();
    }
}
