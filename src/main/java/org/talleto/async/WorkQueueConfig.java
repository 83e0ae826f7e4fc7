package org.talleto.async;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The work queue of an {@link Async} method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WorkQueueConfig {

    /**
     * Name of a registered {@link org.talleto.workqueue.WorkQueueInfo}; empty means no work queue.
     */
    String name() default "";

    /**
     * Have the caller wait until the work item is done.
     */
    boolean blockUntilFinished() default false;
}
