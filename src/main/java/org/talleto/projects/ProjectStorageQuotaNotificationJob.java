/*
 * Scheduled singleton job that emails admins when a project's storage usage passes its quota
 * threshold. onExecute builds a notification payload for each eligible project over its threshold,
 * drops projects notified within the configured period, records a fresh notification timestamp for
 * the rest, then loads the email template once and mails each remaining project's admins together
 * with the platform admins. The timestamp map kept by StorageService is the only state carried
 * between runs and is what limits repeat emails.
 */
package org.talleto.projects;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.CoreAddons;
import org.talleto.api.mail.MailService;
import org.talleto.common.ConstantValues;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.StorageService;
import org.talleto.util.EmailException;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.rest.user.UserBase;
import org.jfrog.common.FileUtils;
import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(
        jobName = JobName.PROJECT_STORAGE_QUOTA_NOTIFICATION,
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Trigger Project storage quota notification of admin users."
)
@Slf4j
public class ProjectStorageQuotaNotificationJob extends QuartzCommand {

    /**
     * Classpath resource holding the subject and body MessageFormat patterns, read on each run
     * that still has projects to notify.
     */
    private static final String STORAGE_QUOTA_NOTIFICATION_EMAIL =
            "/org.talleto.projects/storageQuotaNotificationEmail.properties";

    private final ProjectsService projectsService;

    private final StorageService storageService;

    private final MailService mailService;

    private final CoreAddons coreAddons;

    /**
     * Collaborators are looked up from the application context here instead of being injected, so
     * the job can be built through its no-argument constructor.
     */
    public ProjectStorageQuotaNotificationJob() {
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        projectsService = InternalContextHelper.get().beanForType(ProjectsService.class);
        storageService = InternalContextHelper.get().beanForType(StorageService.class);
        mailService = InternalContextHelper.get().beanForType(MailService.class);
        coreAddons = addonsManager.addonByType(CoreAddons.class);
    }

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        // Optional::stream turns each empty payload into nothing, so the list keeps only projects
        // that passed every check in prepareNotificationPayloadIfNeeded.
        List<StorageQuotaNotification> projectsToBeNotified = projectsService.getAllProjectsEntities()
                .stream()
                .map(this::prepareNotificationPayloadIfNeeded)
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
        if (projectsToBeNotified.isEmpty()) {
            return;
        }
        log.debug("There are {} projects who's storage quota limit has been reached or close to it",
                projectsToBeNotified.size());
        // Exclusion reads the stored timestamps, so it must run before they are refreshed below;
        // reversed, every project would carry a current stamp and be dropped.
        excludeRecentlyNotifiedProjects(projectsToBeNotified);
        // Stamps are written before any email is sent, so a project whose email fails, or whose
        // run aborts on the template, is still treated as notified for the next period.
        storageService.updateProjectStorageQuotaNotificationTimestamp(projectsToBeNotified.stream()
                .map(StorageQuotaNotification::getProjectKey)
                .collect(Collectors.toSet()));
        log.debug("Attempting to send storage quota limit notification emails to admins of {} projects",
                projectsToBeNotified.size());
        sendEmailNotificationToProjectsAdmins(projectsToBeNotified);
    }

    private void excludeRecentlyNotifiedProjects(List<StorageQuotaNotification> projectsToBeNotified) {
        Map<String, Long> allNotifiedProjects = storageService.getAllProjectsNotifiedOnStorageQuota();
        long lastNotifiedBefore = getLastNotifiedBeforeTimestamp();
        if (MapUtils.isEmpty(allNotifiedProjects)) {
            return;
        }
        // Projects absent from the map get Long.MIN_VALUE and always stay. Example: with a
        // 60-minute period the cutoff is now minus 60 minutes; a project stamped 30 minutes ago is
        // at or above the cutoff and is removed, one stamped 90 minutes ago stays.
        projectsToBeNotified.removeIf(project -> allNotifiedProjects.getOrDefault(project.getProjectKey(), Long.MIN_VALUE) >= lastNotifiedBefore);
    }

    private long getLastNotifiedBeforeTimestamp() {
        // The period in minutes from configuration becomes an epoch-millisecond cutoff compared
        // against stored notification timestamps.
        int notificationPeriodInMinutes = ConstantValues.projectsStorageQuotaNotificationPeriodMinutes.getInt();
        return DateTime.now()
                .minusMinutes(notificationPeriodInMinutes)
                .getMillis();
    }

    private void sendEmailNotificationToProjectsAdmins(@NonNull List<StorageQuotaNotification> projectsAvailableToBeNotified) {
        if (projectsAvailableToBeNotified.isEmpty()) {
            return;
        }
        // Platform admin addresses are fetched once and shared across every project's recipient
        // list.
        Set<String> platformAdminEmails = new HashSet<>(coreAddons.getPlatformAdminUsersEmails());
        ResourceBundle emailTemplateResource;
        try (InputStream stream = this.getClass().getResourceAsStream(STORAGE_QUOTA_NOTIFICATION_EMAIL)) {
            emailTemplateResource = new PropertyResourceBundle(stream);
        } catch (Exception e) {
            log.error("Error reading project storage quota notification email template", e);
            // An unreadable template aborts the whole run as an unchecked exception, after the
            // timestamps were already stored.
            throw new RuntimeException(e);
        }

        for (StorageQuotaNotification notificationPayload : projectsAvailableToBeNotified) {
            sendStorageQuotaEmailNotification(notificationPayload, platformAdminEmails, emailTemplateResource);
        }
    }

    private Optional<StorageQuotaNotification> prepareNotificationPayloadIfNeeded(@NonNull ProjectEntity project) {
        // Only send notifications if setting enabled
        if (!project.isStorageQuotaEmailNotification()) {
            return Optional.empty();
        }
        // Do not send notifications for default project
        if ("default".equals(project.getProjectKey())) {
            return Optional.empty();
        }
        // Do not send notifications if limit does not exist
        long projectLimit = project.getStorageQuotaBytes();
        if (projectLimit == -1L) {
            return Optional.empty();
        }
        // Do not send notifications if the project storage usage is below the threshold
        long projectStorageUsage = storageService.getProjectStorageUsage(project.getProjectKey());
        // Soft limits notify only once usage exceeds the full quota; hard limits use the
        // configured percentage. Example: a 1000-byte hard quota at 80% notifies above 800 bytes,
        // but not at exactly 800, since the check is strictly greater.
        double thresholdRate = project.isSoftLimit() ? 1 : getHardLimitThreshold() / 100.0;
        if (projectStorageUsage <= projectLimit * thresholdRate) {
            return Optional.empty();
        }
        return Optional.of(new StorageQuotaNotification(project, projectStorageUsage));
    }

    private int getHardLimitThreshold() {
        // Override the default of 100% of quota used for hard limits
        int configuredHardLimitThreshold = ConstantValues.projectsStorageQuotaNotificationThresholdHardLimitPercentage.getInt();
        // Values outside 1..100, such as 0 or 150, fall back to 100, so a hard limit is then
        // treated like a soft one.
        return configuredHardLimitThreshold >= 1 && configuredHardLimitThreshold <= 100 ? configuredHardLimitThreshold : 100;
    }

    private void sendStorageQuotaEmailNotification(@NonNull StorageQuotaNotification notificationPayload,
                                                   @NonNull Set<String> platformAdminEmails,
                                                   @NonNull ResourceBundle emailTemplateResource
    ) {
        ProjectEntity project = notificationPayload.getProject();
        long currentStorageUsage = notificationPayload.currentStorageUsage;
        long storageLimit = project.getStorageQuotaBytes();

        Set<String> projectAdminEmails = getProjectAdminEmails(project);

        // The set union removes duplicates when a project admin is also a platform admin.
        Set<String> allRecipients = new HashSet<>(projectAdminEmails);
        allRecipients.addAll(platformAdminEmails);

        if (allRecipients.isEmpty()) {
            log.warn("No recipients found for storage quota limit exceeded notification email for project: {}", project.getProjectKey());
            return;
        }

        // The subject pattern receives the project name as {0}; the body receives name, current
        // usage and quota as {0}, {1} and {2}, the sizes formatted for display.
        String subject = MessageFormat.format(emailTemplateResource.getString("subject"), project.getName());
        String body = MessageFormat.format(emailTemplateResource.getString("body"),
                project.getName(),
                FileUtils.bytesToDisplaySize(currentStorageUsage),
                FileUtils.bytesToDisplaySize(storageLimit));

        try {
            log.debug("Sending storage quota notification for project: {} to {} recipient(s)",
                    project.getProjectKey(),
                    allRecipients.size());
            mailService.sendMail(allRecipients.toArray(new String[0]), subject, body);
        } catch (EmailException e) {
            log.error("Error sending storage quota notification for project: {}", project.getProjectKey(), e);
        }
    }

    @NonNull
    private Set<String> getProjectAdminEmails(@NonNull ProjectEntity project) {
        // Admins whose email is null or empty are dropped so no blank address reaches the mail
        // service.
        return projectsService.getProjectAdmins(project).stream()
                .map(UserBase::getEmail)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    @Data
    @AllArgsConstructor
    private static class StorageQuotaNotification {
        private ProjectEntity project;
        private long currentStorageUsage;

        /**
         * Used by both the exclusion filter and the timestamp update.
         */
        public String getProjectKey() {
            return project.getProjectKey();
        }
    }
}
