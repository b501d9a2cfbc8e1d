package galvovan.util;

import galvovan.language.Babel;

import java.awt.EventQueue;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class creates proxy objects to make method calls on Swing objects
 * thread friendly.
 *
 * The proxy object works by invoking the method calls wrapped in a runnable
 * object. If the method call uses the return value which should be returned
 * then we have to wait for the thread to complete. If not we will just post
 * a runnable to the event queue.
 */
public final class SwingProxy {
    /**
     * Language bundle.
     */
    private static final ResourceBundle langBundle
            = Babel.getInstance().getLanguageBundle();

    /**
     * This inner class is responsible for invoking the target method
     * of the target object in a runnable.
     */
    private static class TargetInvoker implements Runnable {
        /**
         * Target instance to be invoked in runnable.
         */
        private Object target;

        /**
         * Return value of the invocation. Only used for non-void methods.
         */
        private Object returnValue;

        /**
         * Exception thrown by the target. Only used for non-void methods.
         */
        private Throwable exception;

        /**
         * Method of the target to be invoked in runnable.
         */
        private Method method;

        /**
         * Arguments needed for the method.
         */
        private Object[] arguments;

        /**
         * Constructor invoked on creation of TargetInvoker.
         *
         * @param target Object with target method.
         * @param method Method which should be invoked.
         * @param arguments Arguments needed for the invocation.
         */
        public TargetInvoker(final Object target,
                final Method method,
                final Object[] arguments) {
            this.target = target;
            this.method = method;
            this.arguments = arguments;
        }

        /**
         * Did the method throw an exception?
         *
         * @return True if exception was thrown. Otherwise false.
         */
        public boolean threwException() {
            return exception != null;
        }

        /**
         * Get exception which has interrupted the method call.
         *
         * @return The thrown exception.
         */
        public Throwable getException() {
            return exception;
        }

        /**
         * Get the result of the method invocation.
         *
         * @return Result of the invocation.
         */
        public Object getReturnValue() {
            return returnValue;
        }

        /**
         * Wrap the method call in runnable.
         */
        public void run() {
            try {
                // Method.invoke wraps anything the target throws in InvocationTargetException, so
                // that wrapper is what gets stored and later rethrown to a waiting caller.
                returnValue = method.invoke(target, arguments);
            } catch (Throwable t) {
                System.err.println("Failed on method:" + method.getName()
                        + " on object"
                        + target.getClass().getName());
                // For void calls nobody waits on this invoker, so this report is the only sign of
                // a failure.
                ExceptionHandler.show(t);
                exception = t;
            }
        }
    }

    /**
     * The invocation handler that is responsible for the proxy work in
     * invoking the method calls on the right thread.
     */
    private static class CallHandler implements InvocationHandler {
        /**
         * The threadPool which is used to invoke the runnable.
         */
        private static final ExecutorService threadPool
                = Executors.newCachedThreadPool();

        /**
         * The class of the proxied object.
         */
        private Class targetClass;

        /**
         * The proxied object.
         */
        private Object target;

        /**
         * Constructor invoked on creation of a callhandler.
         * It will store the target as instance variable and use it to invoke
         * the runnable on the correct object.
         *
         * @param target Proxied object.
         */
        public CallHandler(final Object target) {
            this.target = target;
            this.targetClass = target.getClass();
        }

        /**
         * This method is responsible to invoke a runnable with the target and
         * method.
         *
         * If the method call return a value for the caller we have to
         * wait for the result. If not we just invoke the runnable and continue.
         *
         * @param proxy Object on which the method is invoked.
         * @param method Method being invoked.
         * @param args Arguments for the method.
         *
         * @return The return value of the method being invoked.
         *
         * @throws Throwable Just throw the exception
         * to overlying exception handler.
         */
        public Object invoke(final Object proxy, final Method method,
                final Object[] args) throws Throwable {

            // The proxy passes the interface method. The public method of the same signature on
            // the implementation class is looked up so that its annotations are read. A non-public
            // match makes getMethod throw NoSuchMethodException.
            Method targetMethod = targetClass.getMethod(method.getName(),
                    method.getParameterTypes());

            TargetInvoker targetInvoker = new TargetInvoker(target,
                    targetMethod, args);

            // A call made on the EDT is moved to a worker thread, so the annotation is checked
            // against onEDT = false.
            if (EventQueue.isDispatchThread()) {
                readAnnotation(targetMethod, false);
                if (method.getReturnType() != void.class) {
                    // Blocks the EDT until the worker is done. The worker catches every Throwable,
                    // so get() does not throw ExecutionException for target failures, and the
                    // outcome is read from the invoker.
                    threadPool.submit(targetInvoker).get();
                    if (targetInvoker.threwException()) {
                        throw targetInvoker.getException();
                    } else {
                        return targetInvoker.getReturnValue();
                    }
                }
                // Only reached for void methods. The caller continues before the target runs.
                threadPool.execute(targetInvoker);
            } else {
                if (method.getReturnType() != void.class) {
                    readAnnotation(targetMethod, true);
                    // Waits until run() has finished on the EDT, so the fields read below are
                    // already set.
                    EventQueue.invokeAndWait(targetInvoker);
                    if (targetInvoker.threwException()) {
                        throw targetInvoker.getException();
                    } else {
                        return targetInvoker.getReturnValue();
                    }
                } else {
                    readAnnotation(targetMethod, true);
                    EventQueue.invokeLater(targetInvoker);
                }
            }

            // Void calls return at once, usually before the target has run.
            return null;
        }

        /**
         * This method checks if the method being invoked has a SwingProxyThread
         * annotation. If not it will print a warning. If it does it will
         * make a few sanity checks.
         *
         * @param method Method that is invoked
         * @param onEDT Flag indicating if the method should be invoked on the
         * event dispatch thread.
         */
        private void readAnnotation(final Method method, final boolean onEDT) {
            // A mismatch or a missing annotation is only logged; the call is dispatched the same
            // way either way.
            Annotation[] classAnnotations = method.getAnnotations();

            for (Annotation annotation : classAnnotations) {
                if (annotation instanceof SwingProxyThread) {
                    SwingProxyThread spt = (SwingProxyThread) annotation;
                    if (spt.onEDT() != onEDT) {
                        String msg = targetClass.getName() + "."
                                + method.getName()
                                + "()"
                                + " is invoked on"
                                + (onEDT ? "EDT" : "worker thread");

                        Logger.getLogger(SwingProxy.class.getName())
                                .log(Level.SEVERE, msg);
                    }
                // Only the first SwingProxyThread annotation found is checked.
                return;
                }
            }

            String msg = targetClass.getName()
                    + "."
                    + method.getName()
                    + "() does not have a SwingProxyThread annotation.";

            Logger.getLogger(SwingProxy.class.getName())
                    .log(Level.WARNING, msg);
        }
    }

    /**
     * Constructor is private as this class should only have static
     * methods.
     */
    private SwingProxy() {
    }

    /**
     * Create a new proxy object for the target object. The returned proxy
     * object will respond to method calls by invoking a runnable and
     * invoke the original method.
     *
     * @param target object to be wrapped as a proxy.
     *
     * @return the proxy version of the target object.
     */
    public static <O> O newSwingProxy(final O target) {
        // getInterfaces() returns only the interfaces declared directly on the target's class, not
        // those inherited from superclasses. The unchecked cast to O therefore holds only when O
        // is one of those interfaces; otherwise the caller gets a ClassCastException.
        return (O) Proxy.newProxyInstance(SwingProxy.class.getClassLoader(),
                target.getClass().getInterfaces(),
                new CallHandler(target));
    }

}
