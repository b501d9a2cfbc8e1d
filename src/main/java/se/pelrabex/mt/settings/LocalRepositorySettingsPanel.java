/*
 * Builds the settings page for local repositories: an enable checkbox, the repository directory
 * and the default local user name. On save it can relocate existing repositories. save() stores
 * the flag and user name, and when the path differs from the one read at construction it first
 * closes a connection to a local store on a background thread. It then asks the user whether to
 * move the repositories. A move first tries to rename each repository directory, and falls back to
 * copying and deleting with a progress dialog. The new path is stored only if that move did not
 * fail, and reloadStartPage runs afterwards in either case.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UILabeledSeparator;

public class LocalRepositorySettingsPanel extends SettingsPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * The repository path as it was when the panel was built. vetoSave() and save() compare the
     * text field against it to detect a change, and nothing in this class updates it afterwards.
     */
    private String mOldPath;
    /**
     * Created lazily by getProgressBar() and reused for every later move.
     */
    private FileMoveProgressBar mProgressBar;
    private int mTotalFilesToMove;
    private int mTotalFilesMoved;
    /**
     * Set to true by moveRepositories() on an I/O error. It is reset before each move and checked
     * in done() to decide whether the new path is stored.
     */
    private boolean mMoveFailed;
    private ApplicationSettingsDialog parentDialog;
    private Runnable reloadStartPage;

    /**
     * Creates new form LocalRepositorySettingsPanel
     */
    public LocalRepositorySettingsPanel(ApplicationSettingsDialog dialog, boolean inRepositoryManager, Runnable reloadStartPage) {
        super(dialog);
        parentDialog = dialog;
        this.reloadStartPage = reloadStartPage;
        mOldPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
        initComponents();
        ((UILabeledSeparator)jLabel2).setRightSeparatorMargin(0);
        ((UILabeledSeparator)jLabel3).setRightSeparatorMargin(0);
        mDirectory.setText(mOldPath);

        // Requires the local repository preference to be editable; while connected to a local store
        // the settings are only editable from the repository manager.
        boolean localEnabled = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository)
            && (inRepositoryManager || !ExtensionFramework.getStore().isLocal());
        // When editing is not allowed, the fields are made read-only with setEditable rather than
        // setEnabled, so the current values stay readable.
        if (!localEnabled) {
            useLocalRepositories.setEnabled(false);
            mDirectory.setEditable(false);
            mChoose.setEnabled(false);
            userName.setEditable(false);
        }
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryPath)) {
            mDirectory.setEditable(false);
            mChoose.setEnabled(false);
        }
        // The user name is locked if either the default-user preference or its username preference
        // is not editable.
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUser)) {
            userName.setEditable(false);
        }
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername)) {
            userName.setEditable(false);
        }
        userName.setText(ApplicationProfileDudemeister.instance().getLocalRepositoryDefaultUserUsername());
        // initComponents() left the checkbox selected, and an ItemEvent fires only on a real state
        // change. A stored value of false therefore fires DESELECTED, and the listener then
        // disables the directory, chooser and user name. A stored value of true fires nothing and
        // leaves them as set above.
        useLocalRepositories.setSelected(ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled());

        // Lowercases every insert and replacement in the user-name field, so typing or pasting
        // "Bob" yields "bob". The filter is installed after setText above, so the loaded name
        // keeps its original case until it is edited.
        DocumentFilter df = new DocumentFilter() {
            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset,
                                     String text, AttributeSet attr) throws BadLocationException {

                fb.insertString(offset, text.toLowerCase(), attr);
            }

            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
                                String text, AttributeSet attrs) throws BadLocationException {

                fb.replace(offset, length, text.toLowerCase(), attrs);

            }
        };
        ((AbstractDocument) userName.getDocument()).setDocumentFilter(df);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        mDirectory = new JTextField();
        jLabel1 = new JLabel();
        mChoose = new JButton();
        jLabel2 = new UILabeledSeparator();
        jLabel3 = new UILabeledSeparator();
        jLabel4 = new JLabel();
        userName = new JTextField();
        useLocalRepositories = new JCheckBox();

        jLabel1.setText(langBundle.getString("Current_Directory:")); // NOI18N

        mChoose.setText("..."); // NOI18N
        // Only fills the text field; nothing is stored or moved until save().
        mChoose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                mChooseActionPerformed(evt);
            }
        });

        jLabel2.setText(langBundle.getString("Change_Repository_Path")); // NOI18N

        jLabel3.setText(langBundle.getString("Default_local_user")); // NOI18N

        jLabel4.setText(langBundle.getString("User_name:")); // NOI18N

        useLocalRepositories.setSelected(true);
        useLocalRepositories.setText(langBundle.getString("LocalRepositorySettingsPanel.useLocalRepositories")); // NOI18N
        // Re-applies editability whenever the checkbox is toggled; see
        // useLocalRepositoriesItemStateChanged.
        useLocalRepositories.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent evt) {
                useLocalRepositoriesItemStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(useLocalRepositories)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mDirectory, GroupLayout.PREFERRED_SIZE, 388, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mChoose, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabel4)
                            .addComponent(userName, GroupLayout.PREFERRED_SIZE, 388, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        // Forces the directory and user-name fields to the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {mDirectory, userName});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(useLocalRepositories)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mDirectory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(mChoose))
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addGap(14, 14, 14)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(userName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(40, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void mChooseActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_mChooseActionPerformed
        // Opens a directory-only chooser that starts at whatever path is currently typed, and puts
        // the approved directory's path into the text field.
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(final File aFile) {
                return aFile.isDirectory();
            }

            @Override
            public String getDescription() {
                return langBundle.getString("Directories");
            }
        });
        chooser.setDialogTitle(""); // $NON-NLS-1$
        // If the typed path does not exist, JFileChooser falls back to its own default directory
        // instead of failing.
        chooser.setCurrentDirectory(new File(mDirectory.getText()));
        int returnVal = chooser.showDialog(getParent(), langBundle.getString("Ok")); // $NON-NLS-1$
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file != null) {
                mDirectory.setText(file.getPath());
            }
        }
    }//GEN-LAST:event_mChooseActionPerformed

    private void useLocalRepositoriesItemStateChanged(final ItemEvent evt) {//GEN-FIRST:event_useLocalRepositoriesItemStateChanged
        // A field is enabled only when the checkbox is selected and both the overall
        // LocalRepository preference and that field's own preference are editable. The choose
        // button simply follows the directory field.
        boolean selected = evt.getStateChange() == ItemEvent.SELECTED;
        boolean all = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository);
        boolean path = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryPath);
        boolean username = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername);
        mDirectory.setEnabled(selected && all && path);
        mChoose.setEnabled(mDirectory.isEnabled());
        userName.setEnabled(selected && all && username);
    }//GEN-LAST:event_useLocalRepositoriesItemStateChanged

    @Override
    public boolean vetoSave() {
        File oldFile = new File(mOldPath);
        File newFile = new File(mDirectory.getText());
        // Equality is by abstract pathname, not by whether both names refer to the same directory
        // on disk. An unchanged path, or one that already exists, is accepted as it is.
        if (!oldFile.equals(newFile) && !newFile.exists()) {
            boolean ok = newFile.mkdirs();
            if (!ok) {
                JOptionPane.showMessageDialog(this, langBundle.getString("Failed_to_create_directory."), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return true;
            }
        }
        return false;
    }

    @Override
    public void save() {
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository)) {
            ApplicationProfileDudemeister.instance().setLocalRepositoryEnabled(useLocalRepositories.isSelected());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername)) {
            ApplicationProfileDudemeister.instance().setLocalRepositoryDefaultUserUsername(userName.getText());
        }
        // The path is handled last. Any relocation runs asynchronously, so save() returns before
        // the move and the path update are finished.
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryPath)) {
            final File oldFile = new File(mOldPath);
            final File newFile = new File(mDirectory.getText());
            if (!oldFile.equals(newFile)) {
                final MTConnection connection = ExtensionFramework.getStore().getConnection();
                // A local store keeps its repository files open through the connection. The
                // connection is closed off the event thread, and the move is started from done(),
                // which runs on the event thread after the close has completed.
                if (connection != null && ExtensionFramework.getStore().isLocal()) {
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            connection.close();
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                                moveRepos(oldFile, newFile);
                            } catch (ExecutionException sux) {
                                // A failure in close() is rethrown unwrapped to its cause, and
                                // moveRepos() is then never reached, so the path stays unchanged.
                                throw new RuntimeException(sux.getCause());
                            } catch (InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }.execute();
                } else {
                    moveRepos(oldFile, newFile);
                }
            }
        }
    }

    /**
     * Runs on the event thread. Answering No stores the new path without touching any files.
     */
    private void moveRepos(final File oldFile, final File newFile) {
        int answer = JOptionPane.showConfirmDialog(parentDialog, langBundle.getString("Would_you_like_to_move_the_existing_repositories_to_the_new_location?"), langBundle.getString("Move_Existing?"), JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            mMoveFailed = false;
            // The progress dialog is created here, on the event thread, before the background work
            // begins to show and update it.
            getProgressBar();
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Renaming is tried first, and copying is used only if a rename fails.
                    // Directories already renamed before the failure now exist at the target, so
                    // getDirectoriesToMove() skips them and they are not copied again.
                    if (!tryRenameFiles(oldFile, newFile)) {
                        moveRepositories(oldFile, newFile);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // mMoveFailed was written on the worker thread; done() reads it after
                        // get(), which has waited for doInBackground() to finish. The start page
                        // is reloaded even when the move failed and the old path was kept.
                        if (!mMoveFailed) {
                            ApplicationProfileDudemeister.instance().setLocalRepositoryPath(mDirectory.getText());
                        }
                        reloadStartPage.run();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            ApplicationProfileDudemeister.instance().setLocalRepositoryPath(mDirectory.getText());
            reloadStartPage.run();
        }
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public void initButtonAction(Action aAction) {
        aAction.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.local"));
        aAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("galvovan.repository.viewer.menu.local"));
        aAction.putValue("iconName", "laptop.png");
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JButton mChoose;
    private JTextField mDirectory;
    private JCheckBox useLocalRepositories;
    private JTextField userName;
    // End of variables declaration//GEN-END:variables

    private void moveRepositories(File oldDirectory, File newDirectory) {
        // Runs on the SwingWorker's background thread. Each repository is copied and then deleted
        // before the next one starts, so an IOException stops the loop and leaves the directories
        // already moved at the new location.
        getProgressBar().show();
        List<File> toMove = getDirectoriesToMove(oldDirectory, newDirectory);
        mTotalFilesToMove = toMove.size();
        mTotalFilesMoved = 0;
        try {
            for (File file : toMove) {
                FileUtil.copyDirectory(file, new File(newDirectory, file.getName()));
                FileUtil.deltree(file);
                updateFileMoveProgress();
            }
            System.gc();
            getProgressBar().hide();
        } catch (IOException ex) {
            mMoveFailed = true;
            getProgressBar().hide();
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            // The error dialog is posted to the event thread because this method runs in the
            // background.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(parentDialog, langBundle.getString("An_I/O_error_occurred_while_moving_files"), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    private void updateFileMoveProgress() {
        mTotalFilesMoved++;
        // Percentage of directories finished, truncated: for example 3 of 8 gives 3/8*100 = 37.5,
        // stored as 37. With no directories to move the loop never runs, so there is no division
        // by zero.
        int progress = (int) ((float) mTotalFilesMoved / (float) mTotalFilesToMove * 100f);
        getProgressBar().setProgress(progress);
    }

    /**
     * Selects the subdirectories that hold "repository.properties" or "userdir". Any that already
     * exist under the new directory are skipped so they are not overwritten.
     */
    private List<File> getDirectoriesToMove(File oldDir, File newDir) {
        List<File> toMove = new ArrayList<File>();
        // listFiles() returns null if the path is not a readable directory, which here gives an
        // empty list.
        File[] children = oldDir.listFiles();
        if (children != null) {
            for (File dir : children) {
                if (dir.isDirectory()) {
                    File props = new File(dir, "repository.properties");
                    File userdir = new File(dir, "userdir");
                    if (props.exists() || userdir.exists()) {
                        if (!new File(newDir, dir.getName()).exists()) {
                            toMove.add(dir);
                        }
                    }
                }
            }
        }
        return toMove;
    }

    /**
     * Created at most once. The dialog is attached by ProgressBarDialog.createDialog(), and the
     * same instance is then shown and hidden for each move.
     */
    private FileMoveProgressBar getProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = new FileMoveProgressBar();
            ProgressBarDialog.createDialog(mProgressBar);
        }
        return mProgressBar;
    }

    /**
     * Selects the subdirectories containing "derby.log", "repository.properties" or "userdir".
     * They are renamed one by one, and the method returns false at the first rename that fails.
     * File.renameTo can fail, for example across file systems, and in that case the copy fallback
     * is used.
     */
    private boolean tryRenameFiles(File oldPath, File newPath) {
        List<File> filesToRename = new ArrayList<File>();
        File[] dirs = oldPath.listFiles();
        if (dirs != null) {
            for (File file : dirs) {
                if (file.isDirectory()) {
                    File derbyLog = new File(file.getPath() + "/derby.log");
                    File repoProps = new File(file.getPath() + "/repository.properties");
                    if (derbyLog.exists() || repoProps.exists()) {
                        filesToRename.add(file);
                    } else {
                        File userDir = new File(file.getPath() + "/userdir");
                        if (userDir.exists()) {
                            filesToRename.add(file);
                        }
                    }
                }
            }
        }

        // An empty list leaves this loop without any work and returns true, so no copy is
        // attempted and the new path is stored.
        for (File file : filesToRename) {
            System.gc();
            if (!file.renameTo(new File(newPath + "/" + file.getName()))) {
                return false;
            }
        }

        System.gc();
        return true;
    }
}
