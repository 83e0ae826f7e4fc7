package org.talleto.async;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method (usually on the bean's interface) to run off the caller's thread: on the default
 * {@link AsyncExecutor}, or on the named work queue when {@link #workQueue()} names one (the method's
 * {@link org.talleto.workqueue.WorkItem} argument is then the queue item).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {

    /**
     * Submit only after the surrounding storage session commits; when there is no session, after the Spring
     * transaction of the thread commits, and when there is none either, at once. A rollback drops the call.
     */
    boolean delayUntilAfterCommit() default false;

    /**
     * Run as the system user instead of the caller's authentication.
     */
    boolean authenticateAsSystem() default false;

    /**
     * The work queue to run on; the default (empty name) means the plain executor.
     */
    WorkQueueConfig workQueue() default @WorkQueueConfig;
}
