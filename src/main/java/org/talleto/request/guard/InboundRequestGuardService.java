package org.talleto.request.guard;

import jakarta.servlet.http.HttpServletRequest;

import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;
import org.talleto.spring.ContextCreationListener;

/**
 * Service that holds inbound request "guard" triggers.
 *
 * <p>Matched inbound requests can be logged (probe) or blocked,
 * depending on {@link InboundRequestGuardTriggersConfig.Mode}.
 *
 * <p>Triggers are matched case-insensitively on header names and User-Agent substrings.
 * Optionally, the service can match requests based on the resolved client IP address, using
 * {@link org.springframework.security.web.util.matcher.IpAddressMatcher}.
 */
public interface InboundRequestGuardService extends ContextCreationListener {

    InboundRequestGuardTriggersConfig getInboundRequestGuardTriggersConfig();

    /**
     * Normalizes the given config (null means defaults), stores it, applies it locally and
     * propagates it when HA is enabled. An invalid IP or CIDR entry throws
     * IllegalArgumentException before anything is stored.
     */
    void updateTriggers(InboundRequestGuardTriggersConfig newTriggers);

    /**
     * Replaces the in-memory triggers with the stored ones, or with defaults and the
     * constant-derived mode when nothing is stored.
     */
    void reloadTriggersFromDb();

    /**
     * Per-request verdict: {@code true} only when the effective mode is {@link InboundRequestGuardTriggersConfig.Mode#PFW3_ACTIVE}
     * AND at least one configured trigger matches the incoming request.
     *
     * @param request the request to evaluate; {@code null} yields {@code false}
     * @return {@code true} if the caller should reject the request, {@code false} otherwise
     */
    boolean shouldBlock(HttpServletRequest request);
}
