package org.talleto.request.audit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.springframework.stereotype.Component;

/**
 * Feature Flag: Collects distinct HTTP header names across the lifetime of the JVM and periodically
 * flushes the distinct set to the logs. Flushing is driven by {@link HttpHeadersAuditJob}, which
 * is scheduled via a Quartz cron expression only when {@code ConstantValues.httpHeadersAuditEnabled} is
 * {@code true}. When the flag is {@code false}, the job is not scheduled.
 *
 * <p>Only header <em>names</em> are captured, never values.
 */
@Slf4j
@Component
public class HttpHeadersAuditServiceImpl implements HttpHeadersAuditService {

    private final TaskService taskService;
    /**
     * Concurrent set because request threads add to it while the audit job reads it during flush.
     */
    private final Set<String> distinctHeaderNames = ConcurrentHashMap.newKeySet();

    public HttpHeadersAuditServiceImpl(TaskService taskService) {
        this.taskService = taskService;
        // The flag is read once, at construction. Changing it afterwards neither starts nor stops
        // the job.
        if (ConstantValues.httpHeadersAuditEnabled.getBoolean()) {
            setupAuditJob();
        } else {
            log.debug("HTTP headers audit feature flag is disabled; skipping cron job scheduling");
        }
    }

    @Override
    public void recordHeaderNames(HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames == null) {
            return;
        }
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            if (name != null) {
                // Lowercased so names differing only in case are counted once. toLowerCase uses
                // the JVM default locale.
                distinctHeaderNames.add(name.toLowerCase());
            }
        }
    }

    @Override
    public void flush() {
        // The set is never cleared, so each flush logs every name seen since startup. This branch
        // runs only until the first header is recorded.
        if (distinctHeaderNames.isEmpty()) {
            log.info("HTTP headers audit: no headers observed in the last period");
            return;
        }
        log.info("HTTP headers audit: distinct header names observed: {}", distinctHeaderNames);
    }

    private void setupAuditJob() {
        String cronExpression = ConstantValues.httpHeadersAuditCron.getString();
        log.info("Scheduling HTTP headers audit job with cron expression: {}", cronExpression);
        Task task = TaskUtils.createCronTask(HttpHeadersAuditJob.class, cronExpression);
        taskService.startTask(task, false);
    }
}
