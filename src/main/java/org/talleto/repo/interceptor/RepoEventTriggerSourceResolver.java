package org.talleto.repo.interceptor;

import jakarta.annotation.Nullable;

/**
 * Tells what triggered the current repository config change (for example a user request or a
 * system flow), for repo config events.
 */
public interface RepoEventTriggerSourceResolver {

    /**
     * @return the trigger source of the current change, or null when unknown
     */
    @Nullable
    String resolve();
}
