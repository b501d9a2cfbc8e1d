package galvovan.util.progressbar;

/**
 * The operation behind a progress dialog: it drives the dialog and is told
 * when the user presses OK or Cancel.
 */
public interface IProgressBarMediator {

    /**
     * Called once when the dialog for this operation is created.
     *
     * @param dialog the dialog
     */
    void setProgressBarDialog(IProgressBarDialog dialog);

    /**
     * The user pressed Cancel.
     */
    void doCancel();

    /**
     * The user pressed OK.
     */
    void doOk();
}
