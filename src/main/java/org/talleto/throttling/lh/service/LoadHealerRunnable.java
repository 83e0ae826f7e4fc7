package org.talleto.throttling.lh.service;

/**
 * Allows typed exceptions of type <code>Exception</code> to be thrown.
 */
@FunctionalInterface
public interface LoadHealerRunnable {
    /**
     * Unlike Runnable, checked exceptions thrown by the task propagate to the caller.
     */
    void run() throws Exception;
}
