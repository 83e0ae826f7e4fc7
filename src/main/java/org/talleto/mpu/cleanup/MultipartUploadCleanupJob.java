/*
 * Runs as a singleton Quartz job under the system user that cleans up multipart uploads through
 * the binary service, and builds the job's schedule expression. A run does nothing until the
 * application context reports ready. Cleanup is called only when the binary service reports
 * multipart upload support.
 */
package org.talleto.mpu.cleanup;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Slf4j
@JobCommand(
        jobName = JobName.MULTIPART_UPLOAD_CLEANUP_JOB,
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Cleanup multipart uploads from db and storage"
)
public class MultipartUploadCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        InternalArtifactoryContext context = InternalContextHelper.get();
        // An unready context ends this run with only a debug log, so no bean lookup is attempted
        // before the context is ready.
        if (!context.isReady()) {
            log.debug("Skipping execution of '{}', server is not ready yet", MultipartUploadCleanupJob.class.getName());
            return;
        }
        ArtifactoryBinaryService binaryService = context.beanForType(ArtifactoryBinaryService.class);
        if (binaryService.isMultipartUploadSupported()) {
            binaryService.cleanupMultipartUploads();
        }
    }

    /**
     * Takes the configured cleanup cron and passes it, with the service id and the job's display
     * name, to getRandomHourMinuteCron.
     */
    public static String buildRandomQuartzExp(String serviceId) {
        String predefinedExp = ConstantValues.mpuCleanupCron.getString();
        return getRandomHourMinuteCron(predefinedExp, serviceId, "Multipart Upload Cleanup Job");
    }
}
