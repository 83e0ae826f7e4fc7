/*
 * Declares the batched removal of directory trashcan-time records, marked to run asynchronously.
 */
package org.talleto.repo.service.trash.rdtt;

import org.talleto.async.Async;

public interface RemoveDirsTrashcanTimeService {

    @Async
    void execute(int batchSize, long pauseBetweenBatchesMs, int batchesCount);
}
