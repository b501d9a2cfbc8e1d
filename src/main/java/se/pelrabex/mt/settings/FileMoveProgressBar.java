package se.pelrabex.mt.settings;

import galvovan.language.Babel;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;

import java.util.ResourceBundle;

/**
 * The progress of moving the local repositories to a new folder. The move
 * cannot be stopped half-way, so the dialog has no buttons.
 */
public class FileMoveProgressBar implements IProgressBarMediator {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private IProgressBarDialog dialog;

    @Override
    public void setProgressBarDialog(IProgressBarDialog dialog) {
        this.dialog = dialog;
        dialog.setDialogTitle(langBundle.getString("Change_Repository_Path"));
        dialog.setProgressText(langBundle.getString("FileMoveProgressBar.moving"));
        dialog.setOkButtonVisible(false);
        dialog.setCancelButtonVisible(false);
    }

    public void show() {
        dialog.setProgress(0);
        dialog.showDialog();
    }

    public void hide() {
        dialog.hideDialog(false);
    }

    /**
     * @param percent the part of the repositories moved, 0 to 100
     */
    public void setProgress(int percent) {
        dialog.setProgress(percent);
    }

    @Override
    public void doCancel() {
        // The move cannot be stopped.
    }

    @Override
    public void doOk() {
        hide();
    }
}
