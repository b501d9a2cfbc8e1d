package galvovan.util.progressbar;

/**
 * A dialog showing the progress of a long operation, with optional OK and
 * Cancel buttons. Its methods may be called from any thread.
 */
public interface IProgressBarDialog {

    void setDialogTitle(String title);

    void setProgressText(String text);

    /**
     * @param percent the progress, 0 to 100
     */
    void setProgress(int percent);

    void setIndeterminate(boolean indeterminate);

    void setOkButtonVisible(boolean visible);

    void setCancelButtonVisible(boolean visible);

    /**
     * Shows the dialog; does not wait for it to close.
     */
    void showDialog();

    /**
     * Hides the dialog.
     *
     * @param dispose true to release the dialog for good
     */
    void hideDialog(boolean dispose);
}
