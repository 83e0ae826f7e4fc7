package org.talleto.repo.interceptor.download;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.common.ConstantValues;
import org.talleto.entitlement.EntitlementType;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.HaSystemAuthenticationToken;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.security.access.AccessTokenAuthentication;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.TokenType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Implementation of the cold storage operations interceptor.
 * Intercepts and blocks operations on cold storage instances.
 *
 */
@Component
@Slf4j
public class ColdStorageOperationsInterceptorImpl implements ColdStorageOperationsInterceptor {

    private static final int FORBIDDEN_STATUS = 403;
    private static final String COLD_STORAGE_OPERATION_BLOCKED_ERROR_MESSAGE =
            "The requested operation is forbidden. Any operations on the repositories in the archive instance are not permitted.";
    private final AddonsManager addonsManager;

    public ColdStorageOperationsInterceptorImpl(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void interceptColdStorageOperations(ArtifactoryRequest request, ArtifactoryResponse response) {
        if (shouldBlockOperation(request)) {
            String username = getCurrentUsername();
            // The request may be null here, because a null request is blocked too.
            String uri = request != null ? request.getUri() : "null";
            log.info("Blocking operation on cold storage instance: {} - User: {}", uri, username);
            try {
                response.sendError(FORBIDDEN_STATUS, COLD_STORAGE_OPERATION_BLOCKED_ERROR_MESSAGE, log);
            } catch (IOException e) {
                log.warn("Failed to send error response for blocked operation: {}", e.getMessage());
            }
        }
    }

    /**
     * Determines if the operation should be blocked on a cold storage instance.
     * Service admin tokens and the system user are always allowed.
     *
     * @return true if the operation should be blocked, false otherwise
     */
    private boolean shouldBlockOperation(ArtifactoryRequest request) {
        // The order matters. The toggle and the entitlement are checked first, so an instance that
        // is not cold never blocks anything, even a null request.
        if (!isRetentionArchiveDirectOperationsBlocked()) {
            log.debug("Cold storage direct operations block is disabled by feature toggle");
            return false;
        }
        // Only block operations on cold storage instances
        if (!addonsManager.isEntitled(EntitlementType.COLD_STORAGE)) {
            log.debug("Not a cold instance, allowing operation");
            return false;
        }
        // Check if request is null
        if (request == null) {
            // On a cold instance a null request is blocked before any authentication is looked at.
            log.debug("Null request received, blocking operation");
            return true;
        }

        // Check if the user is using a service admin token
        if (isServiceAdminToken()) {
            log.debug("Service admin token detected, allowing all operations");
            return false;
        }

        // allow system user to perform the operation always.
        if (isSystemUser()) {
            log.debug("System user detected, allowing all operations");
            return false;
        }
        log.debug("Service Token not Found and not system user - blocking operation on cold storage instance");
        return true;
    }

    /**
     * Gets the current username from the security context.
     *
     * @return The current username, or "unknown" if not available
     */
    private String getCurrentUsername() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Falls back to "unknown" when there is no authentication or the context lookup fails,
            // so logging never fails.
            return authentication != null ? authentication.getName() : "unknown";
        } catch (Exception e) {
            log.debug("Error getting current username", e);
            return "unknown";
        }
    }

    private boolean isRetentionArchiveDirectOperationsBlocked() {
        return ConstantValues.retentionArchiveDirectOperationsBlocked.getBoolean();
    }

    private boolean isSystemUser() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication == null) {
            return false;
        }

        // Check if it's a system authentication token
        if (authentication instanceof SystemAuthenticationToken
                || authentication instanceof HaSystemAuthenticationToken) {
            return true;
        }

        // Fallback: check username
        String username = getCurrentUsername();
        return "_system_".equals(username);
    }

    /**
     * Only an AccessTokenAuthentication carrying a non-null token can qualify. Its scopes are
     * joined with single spaces before the check.
     */
    public static boolean isServiceAdminToken() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication instanceof AccessTokenAuthentication) {
            AccessTokenAuthentication accessAuthenticationToken = (AccessTokenAuthentication) authentication;
            JwtAccessToken accessToken = accessAuthenticationToken.getAccessToken();
            if (accessToken != null) {
                return TokenType.isServiceAdminToken(accessToken.getSubject(), StringUtils.join(accessToken.getScope(), " "));
            }
        }
        return false;
    }


}
