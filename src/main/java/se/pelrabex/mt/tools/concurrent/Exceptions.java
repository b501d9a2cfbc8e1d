package se.pelrabex.mt.tools.concurrent;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

/**
 * Hands exceptions from background work to the event dispatch thread, where
 * they are thrown and so reach the application's uncaught exception handler.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Throws the exception on the event dispatch thread.
     *
     * @param throwable the exception; a CompletionException or
     *                  ExecutionException is unwrapped to its cause
     */
    public static void rethrowExceptionOnEDT(Throwable throwable) {
        Throwable cause = unwrap(throwable);
        SwingUtilities.invokeLater(() -> {
            if (cause instanceof RuntimeException rt) {
                throw rt;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        });
    }

    /**
     * Throws the exception on the event dispatch thread, wrapped in a
     * RuntimeException carrying the message.
     *
     * @param message   what failed
     * @param throwable the exception
     */
    public static void rethrowExceptionOnEDT(String message, Throwable throwable) {
        Throwable cause = unwrap(throwable);
        SwingUtilities.invokeLater(() -> {
            throw new RuntimeException(message, cause);
        });
    }

    /**
     * Throws the exception on the event dispatch thread if there is one.
     *
     * @param throwable the exception, or null
     */
    public static void rethrowExceptionOnEDTIfNonNull(Throwable throwable) {
        if (throwable != null) {
            rethrowExceptionOnEDT(throwable);
        }
    }

    /**
     * As {@link #rethrowExceptionOnEDTIfNonNull(Throwable)}, shaped to end a
     * CompletableFuture: {@code future.whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull)}.
     *
     * @param result    the result, not used
     * @param throwable the exception, or null
     * @param <T>       the result type
     */
    public static <T> void rethrowExceptionOnEDTIfNonNull(T result, Throwable throwable) {
        rethrowExceptionOnEDTIfNonNull(throwable);
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable t = throwable;
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
