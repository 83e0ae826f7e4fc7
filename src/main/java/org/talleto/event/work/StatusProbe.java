/*
 * Contract to start probing with an executor, condition and task, check its state and stop it.
 */
package org.talleto.event.work;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public interface StatusProbe {
    void startProbing(ExecutorService executorService, Supplier<Boolean> condition, Runnable task);
    boolean isProbing();
    void destroy();
}
