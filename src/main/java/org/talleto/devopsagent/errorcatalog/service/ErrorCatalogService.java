package org.talleto.devopsagent.errorcatalog.service;

import jakarta.annotation.PostConstruct;

import lombok.Generated;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.devopsagent.errorcatalog.ingestion.ErrorCatalogEventBuffer;
import org.talleto.devopsagent.errorcatalog.ingestion.ErrorCatalogLogbackAppender;
import org.talleto.devopsagent.errorcatalog.job.ErrorCatalogFlushJob;
import org.talleto.devopsagent.errorcatalog.job.ErrorCatalogGinReindexJob;
import org.talleto.devopsagent.errorcatalog.job.ErrorCatalogRetentionJob;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.jfrog.storage.DbType;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service responsible for the {@code error_catalog} ingestion pipeline's lifecycle:
 * wiring the buffer into the Logback appender, scheduling the flush job, the retention
 * job and, on PostgreSQL, the GIN reindex job.
 */
@Service
public class ErrorCatalogService {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(ErrorCatalogService.class);

    private final TaskService taskService;
    private final ErrorCatalogEventBuffer buffer;
    private final ArtifactoryDbProperties dbProperties;

    @Autowired
    public ErrorCatalogService(TaskService taskService,
                               ErrorCatalogEventBuffer buffer,
                               ArtifactoryDbProperties dbProperties) {
        this.taskService = taskService;
        this.buffer = buffer;
        this.dbProperties = dbProperties;
    }

    @PostConstruct
    void initialize() {
        if (!ConstantValues.devopsTroubleshootingEnabled.getBoolean()) {
            log.debug("Devops troubleshooting feature is disabled- skipping error_catalog buffer install and job scheduling");
            return;
        }
        ErrorCatalogLogbackAppender.installBuffer(buffer);
        scheduleJob(ErrorCatalogFlushJob.class,
                ConstantValues.errorCatalogFlushCron.getString(),
                "error_catalog flush");
        scheduleJob(ErrorCatalogRetentionJob.class,
                ConstantValues.errorCatalogRetentionCron.getString(),
                "error_catalog retention");
        // The periodic search_vector GIN-index REINDEX is scheduled on PostgreSQL only.
        if (dbProperties.getDbType() == DbType.POSTGRESQL) {
            scheduleJob(ErrorCatalogGinReindexJob.class,
                    ConstantValues.errorCatalogGinReindexCron.getString(),
                    "error_catalog GIN reindex");
        }
    }

    private void scheduleJob(Class<? extends QuartzCommand> taskClass, String cron, String description) {
        if (cron == null || cron.isBlank()) {
            log.info("Skipping schedule for {} — cron is blank", description);
            return;
        }
        if (!CronExpression.isValidExpression(cron)) {
            log.warn("Skipping schedule for {} — invalid cron '{}'", description, cron);
            return;
        }
        try {
            Task task = TaskUtils.createCronTask(taskClass, cron);
            taskService.startTask(task, false);
            log.info("Scheduled {} with cron '{}'", description, cron);
        } catch (RuntimeException ex) {
            log.error("Failed to schedule {} with cron '{}': {}", description, cron, ex.toString(), ex);
        }
    }
}
