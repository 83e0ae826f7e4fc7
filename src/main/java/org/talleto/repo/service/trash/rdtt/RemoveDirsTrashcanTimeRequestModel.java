/*
 * Holds the tuning values for the directory trashcan-time removal task, with defaults of 1000
 * records per batch, a 1000 ms pause and no batch cap.
 */
package org.talleto.repo.service.trash.rdtt;

import jakarta.validation.constraints.Positive;

import lombok.Data;

@Data
public final class RemoveDirsTrashcanTimeRequestModel {

    private static final int BATCH_SIZE = 1_000;
    private static final long PAUSE_BETWEEN_BATCHES_MS = 1_000;
    /**
     * A negative count means no cap, and the task then ends only when a batch comes back short.
     */
    private static final int BATCHES_COUNT = -1; // unlimited

    /**
     * Shared instance that carries only the defaults.
     */
    public static final RemoveDirsTrashcanTimeRequestModel EMPTY = new RemoveDirsTrashcanTimeRequestModel();

    @Positive(message = "Should be non-negative integer")
    private int batchSize = BATCH_SIZE;

    @Positive(message = "Should be non-negative integer")
    private long pauseBetweenBatchesMs = PAUSE_BETWEEN_BATCHES_MS;

    private int batchesCount = BATCHES_COUNT;
}
