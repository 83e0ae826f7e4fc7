/*
 * Aggregates upstream response header names per repository key in a concurrent in-memory map and
 * logs them on demand. The HTTP response path feeds record, which merges names into the
 * repository's entry. flush, driven by the scheduled audit job, logs each non-empty entry and
 * drops empty ones, while remove discards a repository outright. Entries are not cleared after
 * logging, so each summary covers everything seen since the repository was first recorded or last
 * removed. The constructor schedules the audit job only when the audit flag is on and a cron
 * expression is configured.
 */
package org.talleto.repo.remote.interceptor;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.talleto.common.ConstantValues;
import org.talleto.schedule.JobName;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RemoteRepoOutboundHeaderAuditServiceImpl implements RemoteRepoOutboundHeaderAuditService {

    private final TaskService taskService;

    /**
     * Keyed by repository key. Every mutation goes through compute or remove, so updates for one
     * key are atomic with respect to each other.
     */
    private final Map<String, RepoEntry> byRepoKey = new ConcurrentHashMap<>();

    @Autowired
    public RemoteRepoOutboundHeaderAuditServiceImpl(TaskService taskService) {
        this(taskService, ConstantValues.remoteRepoOutboundHeadersAuditEnabled.getBoolean());
    }

    @VisibleForTesting
    RemoteRepoOutboundHeaderAuditServiceImpl(TaskService taskService, boolean scheduleReportJob) {
        this.taskService = taskService;
        if (scheduleReportJob) {
            scheduleReportJobIfConfigured();
        }
    }

    private void scheduleReportJobIfConfigured() {
        String cron = ConstantValues.remoteRepoOutboundHeadersAuditCron.getString();
        // A blank cron expression disables scheduling even when auditing is enabled, so recorded
        // entries accumulate without periodic logging.
        if (StringUtils.isBlank(cron)) {
            log.debug("{} job disabled (blank {})",
                    JobName.REMOTE_REPO_OUTBOUND_HEADERS_AUDIT.asText(),
                    ConstantValues.remoteRepoOutboundHeadersAuditCron.getPropertyName());
            return;
        }
        log.info("Scheduling {} with cron: {}", JobName.REMOTE_REPO_OUTBOUND_HEADERS_AUDIT.asText(), cron);
        Task task = TaskUtils.createCronTask(RemoteRepoOutboundHeaderAuditJob.class, cron);
        taskService.startTask(task, false);
    }

    @Override
    public void record(String repoKey, String configuredRepoUrl, HttpResponse response) {
        if (StringUtils.isBlank(repoKey) || response == null) {
            return;
        }
        // compute creates the entry the first time a repository is seen and merges into it under
        // the map's per-key lock. Two concurrent responses for the same repository therefore
        // cannot each install their own entry and lose names.
        byRepoKey.compute(repoKey, (k, existing) -> {
            RepoEntry entry = existing != null ? existing : new RepoEntry();
            // Only the first non-blank URL seen for a repository is kept.
            entry.setRepoUrlIfEmpty(configuredRepoUrl);
            for (Header h : response.getAllHeaders()) {
                String name = h.getName();
                if (StringUtils.isNotBlank(name)) {
                    entry.headerNames.add(name);
                }
            }
            return entry;
        });
    }

    @Override
    public void flush() {
        if (byRepoKey.isEmpty()) {
            return;
        }
        for (String repoKey : byRepoKey.keySet()) {
            byRepoKey.compute(repoKey, (k, entry) -> {
                // Returning null removes the mapping. For example, a repository whose responses
                // carried only blank header names has an empty set and is dropped here.
                if (entry == null || entry.headerNames.isEmpty()) {
                    return null;
                }
                log.info(
                        "Remote outbound header audit summary: repoKey={} repoUrl={} distinctHeaderNames={} headers={}",
                        k, entry.repoUrlOrEmpty(), entry.headerNames.size(), entry.headerNames);
                return entry;
            });
        }
    }

    @Override
    public Set<String> getHeaderNames(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            return Collections.emptySet();
        }
        RepoEntry entry = byRepoKey.get(repoKey);
        if (entry == null) {
            return Collections.emptySet();
        }
        return entry.headerNames;
    }

    @Override
    public void remove(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            return;
        }
        byRepoKey.remove(repoKey);
    }

    private static final class RepoEntry {
        private String repoUrl;
        private final Set<String> headerNames = ConcurrentHashMap.newKeySet();

        void setRepoUrlIfEmpty(String url) {
            if (StringUtils.isNotBlank(url) && repoUrl == null) {
                repoUrl = url;
            }
        }

        String repoUrlOrEmpty() {
            return repoUrl != null ? repoUrl : "";
        }
    }
}
