package org.talleto.common.status;

import jakarta.annotation.Nullable;

/**
 * The read side of an operation's outcome.
 */
public interface StatusHolder {

    /**
     * True when at least one error was recorded.
     */
    boolean isError();

    /**
     * The status code of the last error, else of the last entry, else 200.
     */
    int getStatusCode();

    /**
     * The message of the last error, else of the last entry; empty when nothing was recorded.
     */
    String getStatusMsg();

    /**
     * The exception of the last error, if any.
     */
    @Nullable
    Throwable getException();
}
