package se.pelrabex.mt.tools.concurrent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * A chain of work steps, run in order once {@link #done()} is called:
 * {@code make}/{@code thenMake} steps run on a background thread, {@code send}
 * steps on the event dispatch thread. Each step gets the result of the last
 * making step.
 * <p>
 * When a making step fails, the following making steps and result-only
 * {@code send} steps are skipped; {@code send} steps that take the error get
 * it. An exception thrown by a {@code send} step stops the chain and is
 * rethrown on the event dispatch thread.
 *
 * <pre>
 * WorkChain.start()
 *         .make(() -> loadFromDisk())
 *         .send((result, error) -> showInUI(result, error))
 *         .done();
 * </pre>
 *
 * @param <T> the type of the result the next step gets
 */
public final class WorkChain<T> {

    /**
     * Work done on a background thread.
     *
     * @param <R> the result type
     */
    @FunctionalInterface
    public interface Work<R> {
        R make() throws Exception;
    }

    /**
     * Work done on a background thread with the previous result.
     *
     * @param <T> the previous result type
     * @param <R> the result type
     */
    @FunctionalInterface
    public interface NextWork<T, R> {
        R make(T previous) throws Exception;
    }

    private static final Logger LOG = Logger.getLogger(WorkChain.class.getName());
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WorkChain-" + THREAD_COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * A step of the chain; it updates the state passed along.
     */
    private interface Step {
        void run(State state) throws Exception;
    }

    /**
     * The value and error passed along the chain.
     */
    private static final class State {
        Object value;
        Throwable error;
        boolean errorSeen;
    }

    private final List<Step> steps;

    private WorkChain(List<Step> steps) {
        this.steps = steps;
    }

    /**
     * @return a new, empty chain
     */
    public static WorkChain<Void> start() {
        return new WorkChain<>(new ArrayList<>());
    }

    /**
     * Adds background work that needs no previous result.
     *
     * @param work the work
     * @param <R>  its result type
     * @return the chain
     */
    public <R> WorkChain<R> make(Work<R> work) {
        return thenMake(previous -> work.make());
    }

    /**
     * Adds background work that gets the previous result.
     *
     * @param work the work
     * @param <R>  its result type
     * @return the chain
     */
    @SuppressWarnings("unchecked")
    public <R> WorkChain<R> thenMake(NextWork<? super T, R> work) {
        steps.add(state -> {
            if (state.error == null) {
                try {
                    state.value = work.make((T) state.value);
                } catch (Throwable th) {
                    state.value = null;
                    state.error = th;
                }
            }
        });
        return new WorkChain<>(steps);
    }

    /**
     * Adds a step on the event dispatch thread that gets the result; skipped
     * after a failure.
     *
     * @param consumer the step
     * @return the chain
     */
    @SuppressWarnings("unchecked")
    public WorkChain<T> send(Consumer<? super T> consumer) {
        steps.add(state -> {
            if (state.error == null) {
                onEDT(() -> consumer.accept((T) state.value));
            }
        });
        return this;
    }

    /**
     * Adds a step on the event dispatch thread that gets the result (null
     * after a failure) and the error, if any.
     *
     * @param consumer the step
     * @return the chain
     */
    @SuppressWarnings("unchecked")
    public WorkChain<T> send(BiConsumer<? super T, Optional<Throwable>> consumer) {
        steps.add(state -> {
            if (state.error != null) {
                state.errorSeen = true;
            }
            onEDT(() -> consumer.accept((T) state.value, Optional.ofNullable(state.error)));
        });
        return this;
    }

    /**
     * Starts the chain.
     */
    public void done() {
        List<Step> toRun = List.copyOf(steps);
        EXECUTOR.execute(() -> {
            State state = new State();
            for (Step step : toRun) {
                try {
                    step.run(state);
                } catch (InvocationTargetException ex) {
                    Exceptions.rethrowExceptionOnEDT(ex.getCause());
                    return;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ex) {
                    Exceptions.rethrowExceptionOnEDT(ex);
                    return;
                }
            }
            if (state.error != null && !state.errorSeen) {
                LOG.log(Level.SEVERE, "Work chain failed", state.error);
            }
        });
    }

    private static void onEDT(Runnable runnable) throws InvocationTargetException, InterruptedException {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }
}
