/*
 * Immutable outcome of processing at a queue marker: either one shared success instance, or a
 * failure carrying the marker, a message capped at 4000 characters and a flag to omit the error.
 */
package org.talleto.queue.model;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@EqualsAndHashCode(of = {"failedMarker"})
public final class PersistentQueueRunningResult {
    private static final int MAX_MESSAGE_LENGTH = 4000;
    // Shared immutable instance returned for every successful result
    private static final PersistentQueueRunningResult SUCCESS = new PersistentQueueRunningResult(-1, null, false);

    private final long failedMarker;
    private final String errorMessage;
    private final boolean omitError;

    private PersistentQueueRunningResult(long failedMarker, String errorMessage, boolean omitError) {
        this.failedMarker = failedMarker;
        // Longer messages are cut to 4000 characters ending in an ellipsis; null, used by SUCCESS,
        // stays null.
        this.errorMessage = StringUtils.abbreviate(errorMessage, MAX_MESSAGE_LENGTH);
        this.omitError = omitError;
    }

    public static PersistentQueueRunningResult success() {
        return SUCCESS;
    }

    public static PersistentQueueRunningResult failure(long marker,
            @NonNull String errorMessage, boolean omitError) {
        Objects.requireNonNull(errorMessage, "errorMessage is marked non-null but is null");
        return new PersistentQueueRunningResult(marker, errorMessage, omitError);
    }

    public boolean isFailed() {
        // A result counts as failed by having a message, which failure() requires.
        return errorMessage != null;
    }
}
