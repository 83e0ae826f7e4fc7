/*
 * Before repo config changes are saved, checks whether any change, under any repo type, is a repo
 * deletion, and if so records a RemoveRepo hint in the event log hint manager tagged with the
 * current trace id. The trace id comes from the tracer and falls back to "unknown" when the tracer
 * is absent, throws, or returns a blank value, so the hint always carries a non-blank id.
 */
package org.talleto.repo.interceptor.config;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.events.EventLogHintManager;
import org.talleto.event.EventHintType;
import org.talleto.opentracing.ArtifactoryTracer;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class RemoveRepoHintInterceptor implements RepoConfigChangeInterceptor {

    private final ArtifactoryTracer tracer;

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // Flattens the change lists of every repo type; one REPO_DELETE anywhere is enough, and an
        // empty map yields false.
        boolean repoWasRemoved = mutableRepoConfigChanges.values().stream()
                .flatMap(List::stream)
                .anyMatch(repoConfigChange -> ConfigAction.REPO_DELETE.equals(repoConfigChange.getConfigAction()));
        if (repoWasRemoved) {
            EventLogHintManager.put(EventHintType.RemoveRepo, traceId());
        }
    }

    private String traceId() {
        String traceId = null;
        if (tracer != null) {
            try {
                traceId = tracer.getCurrentSpanTraceId();
            } catch (Exception e) {
                // Ignore
            }
        }
        // Covers both a null id (no tracer, or the call threw) and an empty or whitespace id from
        // the tracer.
        if (StringUtils.isBlank(traceId)) {
            traceId = "unknown";
        }
        return traceId;
    }

}
