/*
 * Declares operations for a SHA-256 migration task: stopping one by id, building a manual task
 * from a model, deciding whether start or stop requests propagate, and checking whether a job
 * already runs.
 */
package org.talleto.sha2;

import org.talleto.api.rest.sha2.Sha256MigrationModel;
import org.talleto.async.Async;
import org.talleto.schedule.Task;

public interface Sha256MigrationTaskHelper {

    @Async
    void stopMigrationTask(long migrationId);

    Task createManualTask(Sha256MigrationModel migrationModel);

    boolean shouldPropagateStartRequest(String topic);

    boolean shouldPropagateStopRequest();

    void assertNotAol();

    boolean jobIsAlreadyRunning();
}
