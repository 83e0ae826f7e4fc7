/*
 * Keeps one TrafficContext per thread in a static ThreadLocal. bind creates a context only when
 * none is present, so binding again reuses the existing context and its fields. bind with a repo
 * key also clears the V3 flag and fills in the origin fields from Spring beans, while
 * setTrafficLogV3Context sets the flag, the current username and the repo path. When nothing is
 * bound, every setter does nothing and every getter returns null or false, so callers must bind
 * first and call unbind when done, or a pooled thread keeps its last context.
 */
package org.talleto.traffic.context;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@UtilityClass
public class TrafficContextThreadLocal {
    /**
     * Static field shared by all callers, but each thread reads and writes only its own value.
     */
    private static final ThreadLocal<TrafficContext> TRAFFIC_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();

    public void bind() {
        createContextIfNeeded();
    }

    private void createContextIfNeeded() {
        // An existing context is kept as it is, not reset, so fields from an earlier bind on this
        // thread remain.
        if (getTrafficContext() == null) {
            TrafficContext trafficContext = new TrafficContext();
            TRAFFIC_CONTEXT_THREAD_LOCAL.set(trafficContext);
        }
    }

    public void bind(@Nonnull String originRepoKey) {
        bind();
        // The flag is cleared because a reused context may still be true from an earlier
        // setTrafficLogV3Context.
        disableTrafficLogV3Flow();
        fillOriginFields(originRepoKey);
    }

    private void disableTrafficLogV3Flow() {
        TrafficContext trafficContext = getTrafficContext();
        if (trafficContext != null) {
            trafficContext.setTrafficLogV3Flow(false);
        }
    }

    /**
     * Looks up the project key and repo config through ContextHelper on each call, and does
     * nothing if no context is bound.
     */
    public void fillOriginFields(@Nonnull String originRepoKey) {
        TrafficContext trafficContext = getTrafficContext();
        if (trafficContext != null) {
            ProjectsService projectsService = ContextHelper.get().beanForType(ProjectsService.class);
            String originProjectKey = projectsService.getProjectKeyOfRepository(originRepoKey);
            RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);
            RepoConfig repoConfig = repoService.repoConfigByKey(originRepoKey);
            trafficContext.setOriginRepoKey(originRepoKey);
            trafficContext.setOriginProjectKey(originProjectKey);
            trafficContext.setOriginRepoConfig(repoConfig);
        }
    }

    public void unbind() {
        // remove() drops this thread's entry, so the next bind starts with a fresh context.
        TRAFFIC_CONTEXT_THREAD_LOCAL.remove();
    }

    /**
     * Does nothing unless bind ran first, and it takes the username from the security service at
     * the moment of this call.
     */
    public void setTrafficLogV3Context(String repoKey, String path) {
        TrafficContext trafficContext = getTrafficContext();
        if (trafficContext != null) {
            trafficContext.setTrafficLogV3Flow(true);
            SecurityService securityService = ContextHelper.get().beanForType(SecurityService.class);
            String username = securityService.currentUsername();
            trafficContext.setUsername(username);
            trafficContext.setRepoPath(RepoPathFactory.create(repoKey, path));
        }
    }

    @Nullable
    public TrafficContext getTrafficContext() {
        return TRAFFIC_CONTEXT_THREAD_LOCAL.get();
    }

    public boolean isTrafficLogV3Flow() {
        TrafficContext trafficContext = getTrafficContext();
        if (trafficContext != null) {
            // Unbound threads fall through to false below, so they are treated as outside the V3
            // flow.
            return trafficContext.isTrafficLogV3Flow();
        }
        return false;
    }

    @Nullable
    public String getUsername() {
        TrafficContext trafficContext = getTrafficContext();
        if (trafficContext != null) {
            return trafficContext.getUsername();
        }
        return null;
    }

    @Nullable
    public RepoPath getRepoPath() {
        TrafficContext trafficContext = getTrafficContext();
        if (trafficContext != null) {
            return trafficContext.getRepoPath();
        }
        return null;
    }

}
