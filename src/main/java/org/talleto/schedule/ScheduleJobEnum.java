/*
 * Names scheduled jobs and maps each one to a fully qualified job class name, kept in the public,
 * non-final jobName field.
 */
package org.talleto.schedule;

public enum ScheduleJobEnum {
    DUMMY_JOB("org.talleto.schedule.DummyJob"),
    SHA256_MIGRATION_JOB("org.talleto.storage.jobs.migration.sha256.Sha256MigrationJob"),
    BINARY_STORE_TRASH_CLEANUP_GC_JOB("org.talleto.sh.cleanup.job.BinaryStoreTrashCleanupGCJob");
    public String jobName;
    ScheduleJobEnum(String keyName) {
        this.jobName = keyName;
    }
}
