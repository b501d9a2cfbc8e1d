/*
 * Forwards each progress-dialog call to the IProgressBarDialog it is given, so callers can drive
 * the dialog through the mediator. OK and Cancel both hide the dialog without disposing it, so a
 * later showDialog can show the same dialog again.
 */
package galvovan.util.progressbar;

/**
 * A mediator that simply drives its dialog: callers set texts and progress on
 * it, and OK or Cancel close the dialog.
 */
public class DefaultProgressBarMediator implements IProgressBarMediator, IProgressBarDialog {

    /**
     * Set by ProgressBarDialog.createDialog. Every method dereferences it, so none may be called
     * before the dialog has been handed over.
     */
    private IProgressBarDialog dialog;

    @Override
    public void setProgressBarDialog(IProgressBarDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void doCancel() {
        dialog.hideDialog(false);
    }

    @Override
    public void doOk() {
        dialog.hideDialog(false);
    }

    @Override
    public void setDialogTitle(String title) {
        dialog.setDialogTitle(title);
    }

    @Override
    public void setProgressText(String text) {
        dialog.setProgressText(text);
    }

    @Override
    public void setProgress(int percent) {
        dialog.setProgress(percent);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        dialog.setIndeterminate(indeterminate);
    }

    @Override
    public void setOkButtonVisible(boolean visible) {
        dialog.setOkButtonVisible(visible);
    }

    @Override
    public void setCancelButtonVisible(boolean visible) {
        dialog.setCancelButtonVisible(visible);
    }

    @Override
    public void showDialog() {
        dialog.showDialog();
    }

    @Override
    public void hideDialog(boolean dispose) {
        dialog.hideDialog(dispose);
    }
}
