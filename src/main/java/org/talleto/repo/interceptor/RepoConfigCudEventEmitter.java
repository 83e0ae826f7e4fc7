/*
 * Turns one repo config change into a unified repo-config event, keyed by the repo key. emitBefore
 * and emitAfter each check the change against the feature flags and the system-repo list, then map
 * the config action to an event type. They build the event data with the injected builder and send
 * it through the unified event service. Actions other than create, update and delete send nothing
 * and only log at debug level. The only state is the two collaborators passed to the constructor.
 */
package org.talleto.repo.interceptor;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoMetadata;
import org.talleto.repo.interceptor.repocud.RepoConfigEventDataBuilder;
import org.talleto.repo.system.SystemRepos;
import org.talleto.unifiedevent.UnifiedEventService;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData;
import org.springframework.stereotype.Component;

/**
 * BEFORE/AFTER CUD repo event emitter for user-managed (non-system) repositories.
 * BEFORE events are gated by {@code repoCudWorkerEventsEnabled}; AFTER events are sent
 * when either {@code repoCudWorkerEventsEnabled} or {@code repoCudJfbusEventsEnabled} is on.
 */
@Slf4j
@Component
public class RepoConfigCudEventEmitter {

    private final RepoConfigEventDataBuilder eventDataBuilder;
    private final UnifiedEventService unifiedEventService;

    public RepoConfigCudEventEmitter(RepoConfigEventDataBuilder eventDataBuilder,
                                     UnifiedEventService unifiedEventService) {
        this.eventDataBuilder = eventDataBuilder;
        this.unifiedEventService = unifiedEventService;
    }

    /**
     * BEFORE events never carry a status code; null is passed to the builder.
     */
    public void emitBefore(RepoConfigChange change) {
        if (!shouldEmitBefore(change)) {
            return;
        }
        SupportedUnifiedEvents eventType = resolveBeforeEventType(change);
        if (eventType == null) {
            log.debug("No BEFORE repo event for action: {}", change.getConfigAction());
            return;
        }
        unifiedEventService.sendRepoConfigEvent(eventType, buildEventData(change, eventType, null),
                change.getRepoKey());
    }

    /**
     * Convenience overload for callers with no status code to report.
     */
    public void emitAfter(RepoConfigChange change) {
        emitAfter(change, null);
    }

    /**
     * statusCode may be null and is forwarded unchanged into the event data.
     */
    public void emitAfter(RepoConfigChange change, @Nullable Integer statusCode) {
        if (!shouldEmitAfter(change)) {
            return;
        }
        SupportedUnifiedEvents eventType = resolveAfterEventType(change);
        if (eventType == null) {
            log.debug("No AFTER repo event for action: {}", change.getConfigAction());
            return;
        }
        unifiedEventService.sendRepoConfigEvent(eventType, buildEventData(change, eventType, statusCode),
                change.getRepoKey());
    }

    private RepoConfigEventData buildEventData(RepoConfigChange change, SupportedUnifiedEvents eventType,
                                               @Nullable Integer statusCode) {
        // A change without metadata gets RepoMetadata.empty(), so the builder never receives null
        // metadata.
        RepoMetadata metadata = change.getRepoMetadata() != null
                ? change.getRepoMetadata() : RepoMetadata.empty();
        return eventDataBuilder.build(change, eventType, statusCode, metadata);
    }

    /**
     * A null change yields false and no event. Only the worker flag enables BEFORE events.
     */
    private static boolean shouldEmitBefore(RepoConfigChange change) {
        return change != null
                && isUserManagedRepo(change)
                && ConstantValues.repoCudWorkerEventsEnabled.getBoolean();
    }

    /**
     * Either flag is enough. For example, with the worker flag off and the jfbus flag on, AFTER
     * events are sent but BEFORE events are not.
     */
    private static boolean shouldEmitAfter(RepoConfigChange change) {
        return change != null
                && isUserManagedRepo(change)
                && (ConstantValues.repoCudWorkerEventsEnabled.getBoolean()
                || ConstantValues.repoCudJfbusEventsEnabled.getBoolean());
    }

    /**
     * Decided by repo key alone, so any key listed as a system repo is never emitted.
     */
    private static boolean isUserManagedRepo(RepoConfigChange change) {
        return !SystemRepos.SystemRepoConfig.isSystemRepo(change.getRepoKey());
    }

    /**
     * Returns null for any other action, which emitBefore logs and then drops.
     */
    @Nullable
    private static SupportedUnifiedEvents resolveBeforeEventType(RepoConfigChange change) {
        return switch (change.getConfigAction()) {
            case REPO_CREATE -> SupportedUnifiedEvents.BEFORE_REPO_CREATE;
            case REPO_UPDATE -> SupportedUnifiedEvents.BEFORE_REPO_UPDATE;
            case REPO_DELETE -> SupportedUnifiedEvents.BEFORE_REPO_DELETE;
            default -> null;
        };
    }

    @Nullable
    private static SupportedUnifiedEvents resolveAfterEventType(RepoConfigChange change) {
        return switch (change.getConfigAction()) {
            case REPO_CREATE -> SupportedUnifiedEvents.AFTER_REPO_CREATE;
            case REPO_UPDATE -> SupportedUnifiedEvents.AFTER_REPO_UPDATE;
            case REPO_DELETE -> SupportedUnifiedEvents.AFTER_REPO_DELETE;
            default -> null;
        };
    }
}
