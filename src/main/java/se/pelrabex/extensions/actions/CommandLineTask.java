package se.pelrabex.extensions.actions;

/**
 * A task that the command line runs by its identifier (option -ex).
 */
public interface CommandLineTask {

    /** The options of the command line the task was started with. */
    interface CommandLine {

        /** Tells whether the option was given. */
        boolean hasOption(String option);

        /** Returns the value of the option, or null when it was not given. */
        String getOptionValue(String option);
    }

    /** Returns the identifier the task is started by. */
    String getId();

    /** Runs the task with the options of the command line. */
    void run(CommandLine commandLine);
}
