/*
 * Removes directory trashcan-time property records through the properties DAO in batches, sleeping
 * between batches. The loop ends when a batch removes fewer records than requested, when the batch
 * cap is reached, on interruption, or on any other exception, which is logged and not rethrown.
 */
package org.talleto.repo.service.trash.rdtt;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.fs.dao.PropertiesDao;
import org.jfrog.common.ExceptionLogUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RemoveDirsTrashcanTimeServiceImpl implements RemoveDirsTrashcanTimeService {

    private final PropertiesDao propertiesDao;

    public RemoveDirsTrashcanTimeServiceImpl(@Autowired PropertiesDao propertiesDao) {
        this.propertiesDao = propertiesDao;
    }

    @Override
    public void execute(int batchSize, long pauseBetweenBatchesMs, int batchesCount) {
        int batchCounter = 0;
        try {
            while (true) {
                // A negative batchesCount disables this check. With 3, batches 0, 1 and 2 run and
                // the loop stops before a fourth. With 0, no batch runs.
                if (batchesCount >= 0 && batchCounter >= batchesCount) {
                    log.info("Max number ({}) of batch executions reached. Remove Directories Trashcan Time task finishes", batchesCount);
                    return;
                }

                int deletedRecords = propertiesDao.removeDirsTrashcanTime(batchSize);
                log.info("Batch #{} finished. {} records were removed", batchCounter, deletedRecords);
                // A short batch means nothing is left. For example, batchSize 1000 returning 400
                // ends the run with no pause. Returning exactly 1000 triggers another batch, which
                // may remove zero.
                if (deletedRecords < batchSize) {
                    log.info("Last batch reached. Remove Directories Trashcan Time task finishes");
                    return;
                }

                delayNextInvocation(pauseBetweenBatchesMs);
                batchCounter++;
            }
        } catch (InterruptedException e) {
            log.warn("Remove Directories Trashcan Time task finishes since it was interrupted");
            // Sleep clears the interrupt flag when it throws, so it is set again for the calling
            // thread to see.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Other failures end the task here, so the asynchronous caller never receives them.
            ExceptionLogUtils.debugOrError(log, "Error while Remove Directories Trashcan Time execution", e);
        }
    }

    void delayNextInvocation(long pauseBetweenBatchesMs) throws InterruptedException {
        TimeUnit.MILLISECONDS.sleep(pauseBetweenBatchesMs);
    }
}
