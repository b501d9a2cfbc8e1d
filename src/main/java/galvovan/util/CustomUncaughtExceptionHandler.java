package galvovan.util;

/**
 * Receives the exceptions no code caught, on any thread (as the default
 * uncaught exception handler) and on the event dispatch thread (named by the
 * "sun.awt.exception.handler" property), and hands them to
 * {@link ExceptionHandler}.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ExceptionHandler.handleThrowable(throwable);
    }

    /**
     * Called by the event dispatch thread for the "sun.awt.exception.handler"
     * property.
     *
     * @param throwable the exception
     */
    public void handle(Throwable throwable) {
        ExceptionHandler.handleThrowable(throwable);
    }
}
