/*
 * Unchecked exception that stops a worker, optionally carrying protobuf response messages that
 * callers can read back through the getter.
 */
package org.talleto.exception;

import com.google.protobuf.GeneratedMessageV3;

import java.util.Collections;
import java.util.List;

/**
 * Worker Exception Used in case we must stop processing a worker
 */
public class WorkerStopException extends RuntimeException {

    private final List<? extends GeneratedMessageV3> responsesList;

    public WorkerStopException(final String msg) {
        super(msg);
        // The one-argument form stores an immutable empty list, so the getter never returns null
        // for it.
        responsesList = Collections.emptyList();
    }

    public WorkerStopException(final String msg, List<? extends GeneratedMessageV3> responsesList) {
        super(msg);
        // Stores the given list as is, without copying it; a null argument stays null.
        this.responsesList = responsesList;
    }

    /**
     * Widens the wildcard type with an unchecked cast and returns the stored list object itself.
     */
    public List<GeneratedMessageV3> getResponsesList() {
        //noinspection unchecked
        return (List<GeneratedMessageV3>) responsesList;
    }
}
