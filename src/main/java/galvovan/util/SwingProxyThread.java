package galvovan.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks on which thread a method called through a {@link SwingProxy} is meant
 * to run: on the event dispatch thread, or on a worker thread.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwingProxyThread {

    /**
     * @return true if the method must run on the event dispatch thread
     */
    boolean onEDT();
}
