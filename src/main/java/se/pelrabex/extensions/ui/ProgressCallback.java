package se.pelrabex.extensions.ui;

/**
 * Receives the progress of a long task such as publishing, made of steps.
 */
public interface ProgressCallback {

    /** Starts the progress with the number of steps. */
    void startProgress(int steps);

    /** Starts a step (counted from 0) with its description; indeterminate when its progress is unknown. */
    void startStep(int step, String description, boolean indeterminate);

    /** Reports the progress of the current step in percent. */
    void stepProgress(int percent);

    /** Changes the description of the current step. */
    void stepDescription(String description);

    /** Tells that the task finished. */
    void finished();

    /** Tells whether the user asked to abort the task. */
    boolean isUserAborting();

    /** Tells that the task was aborted. */
    void aborted();

    /** Tells that the task failed with the exception. */
    void exception(Exception ex);

    /** Logs a message of the task. */
    void log(String msg);

    /** Logs a warning of the task, shown to the user at the end. */
    void logWarning(String msg);

    /** Tells whether the progress is shown in a graphical user interface. */
    boolean isGUI();
}
