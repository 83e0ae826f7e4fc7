/*
 * Contract for blocking until running work allows shutdown, reporting one of three results.
 */
package org.talleto.shutdown;

public interface GracefulShutdownService {

    Result waitProcessesCompletion();

    enum Result {
        COMPLETED,
        TIMEOUT,
        ERROR
    }
}
