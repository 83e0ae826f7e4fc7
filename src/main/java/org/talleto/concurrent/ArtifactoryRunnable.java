/*
 * Wraps a task so that it runs with a captured program context, authentication and logging map,
 * then restores the worker thread's own state. Each of the three is swapped in only when it is
 * non-null. The finally block undoes exactly those that were swapped, in reverse order, even if
 * the task throws.
 */
package org.talleto.concurrent;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;

/**
 * Runs a task on another thread as if on the thread that made it: with the given program context bound to the
 * thread, the given authentication (if any) and the given logging context (if any); the thread's own state is
 * put back afterwards.
 */
public class ArtifactoryRunnable implements Runnable {

    private final Runnable delegate;
    private final ArtifactoryContext context;
    private final Authentication authentication;
    private final Map<String, String> mdc;

    public ArtifactoryRunnable(Runnable delegate, ArtifactoryContext context, Authentication authentication) {
        // Passes no logging map, so the worker keeps its own logging context.
        this(delegate, context, authentication, null);
    }

    public ArtifactoryRunnable(Runnable delegate, ArtifactoryContext context, Authentication authentication,
            Map<String, String> mdc) {
        this.delegate = delegate;
        this.context = context;
        this.authentication = authentication;
        this.mdc = mdc;
    }

    @Override
    public void run() {
        ArtifactoryContext previousContext = ArtifactoryContextThreadBinder.getArtifactoryContext();
        // Kept by reference. A fresh context object is set below instead of changing this one, so
        // restoring it brings back the previous authentication intact.
        SecurityContext previousSecurity = SecurityContextHolder.getContext();
        // Copied only when it will be overwritten. A null copy means the thread had no logging
        // context, so the map is cleared afterwards instead of restored.
        Map<String, String> previousMdc = mdc != null ? MDC.getCopyOfContextMap() : null;
        try {
            if (context != null) {
                ArtifactoryContextThreadBinder.bind(context);
            }
            if (authentication != null) {
                SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
                securityContext.setAuthentication(authentication);
                SecurityContextHolder.setContext(securityContext);
            }
            if (mdc != null) {
                MDC.setContextMap(mdc);
            }
            delegate.run();
        } finally {
            if (mdc != null) {
                if (previousMdc != null) {
                    MDC.setContextMap(previousMdc);
                } else {
                    MDC.clear();
                }
            }
            if (authentication != null) {
                SecurityContextHolder.setContext(previousSecurity);
            }
            if (context != null) {
                // A thread that had no context before is unbound, not left holding this task's
                // context. This matters for pooled threads that run many tasks one after another.
                if (previousContext != null) {
                    ArtifactoryContextThreadBinder.bind(previousContext);
                } else {
                    ArtifactoryContextThreadBinder.unbind();
                }
            }
        }
    }
}
