package org.talleto.workqueue;

/**
 * Wraps the work queue cleanup before it is scheduled (for example to run it with a context and
 * authentication).
 */
@FunctionalInterface
public interface WorkQueueJobDecorator {

    Runnable decorate(Runnable delegate);
}
