/*
 * Maps Access client results to Spring Security outcomes and builds local users from Access user
 * principals. handleAccessClientHttpException handles errors with status below 404 or equal to
 * 429. It checks the status first, then the error codes in order, and throws a generic
 * bad-credentials error when nothing more specific matches. toArtifactoryUser copies a principal's
 * profile, built-in properties, groups and custom data into a SimpleUser. isAdmin and isScopeAdmin
 * decide admin rights from both the user's properties and the token's scopes.
 */
package org.talleto.security.access.util;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.model.security.UserProperty;
import org.talleto.security.ArtifactoryUserStatus;
import org.talleto.security.SaltedPassword;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserMFAStatus;
import org.talleto.security.access.AccessAuthenticationPreconditionException;
import org.talleto.security.access.AccessTokenAuthenticationException;
import org.talleto.security.access.AccessTokenAuthenticationProvider;
import org.talleto.security.access.ArtifactoryAdminScopeToken;
import org.talleto.storage.db.security.service.access.GroupMapper;
import org.talleto.storage.db.security.service.access.UserMapper;
import org.talleto.util.CollectionUtils;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.UserPrincipal;
import org.jfrog.access.client.model.MessageModel;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.jfrog.access.util.TokenScopeUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;

@UtilityClass
@Slf4j
public class AccessAuthProviderUtils {

    /**
     * Returns normally only for statuses it does not handle; otherwise it always throws. Example:
     * a 500 returns, a 401 with code DISABLED throws DisabledException, and a 401 with an unknown
     * code throws BadCredentialsException.
     */
    public void handleAccessClientHttpException(Authentication authentication, AccessClientHttpException e) {
        if (!shouldHandleHttpException(e)) {
            return;
        }
        log.debug(
                "Access authentication failed for user: '{}'. Status code: {}",
                authentication.getPrincipal(),
                e.getStatusCode(),
                e
        );

        handleExceptionStatusCodes(e);
        handleExceptionMessageCodes(e);

        throw new BadCredentialsException("Bad Credentials");
    }

    /**
     * The first error whose code maps to an exception wins; errors with unrecognized codes are
     * skipped.
     */
    private void handleExceptionMessageCodes(AccessClientHttpException e) {
        if (e.getErrorsModel() == null) {
            return;
        }

        for (MessageModel error : e.getErrorsModel().getErrors()) {
            RuntimeException exception = messageModelToException(e, error);
            if (exception != null) {
                throw exception;
            }
        }
    }

    /**
     * The PASSWORD_EXPIRED branch throws from inside the switch instead of yielding a value, so it
     * ends the loop the same way. Unknown codes give null.
     */
    private RuntimeException messageModelToException(AccessClientHttpException e, MessageModel error) {
        return switch (error.getCode()) {
            case "TOKEN_VERIFICATION_FAILED" -> new AccessTokenAuthenticationException("Token failed verification: " +
                    Optional.ofNullable(error.getMessage()).orElse("invalid"), e);
            case "PASSWORD_EXPIRED" -> throw new CredentialsExpiredException("Password has expired", e);
            case "DISABLED" -> new DisabledException("User is disabled", e);
            case "TOO_MANY_REQUESTS" -> new LockedException(
                    Optional.ofNullable(error.getMessage())
                            .orElse("Too many attempts, please try again later"),
                    e);
            case "PRECONDITION_FAILED" -> new AccessAuthenticationPreconditionException(
                    Optional.ofNullable(error.getMessage())
                            .orElse("Authentication preconditions failed"),
                    e
            );
            default -> null;
        };
    }

    /**
     * Needs a non-null errors model; a 429 without one falls through and ends as
     * BadCredentialsException.
     */
    private void handleExceptionStatusCodes(AccessClientHttpException e) {
        if(Objects.isNull(e.getErrorsModel())) {
            return;
        }
        // Uses the first error's message, logging it as a warning. If the list is empty or that
        // message is null, the default text is used. Example: a 429 whose first error says "slow
        // down" gives LockedException("slow down").
        if (e.getStatusCode() == 429) {
            String msg = e.getErrorsModel().getErrors().stream()
                    .findFirst()
                    .map(MessageModel::getMessage)
                    .stream()
                    .peek(log::warn)
                    .findAny()
                    .orElse("Too many attempts, please try again later");
            throw new LockedException(msg, e);
        }
    }

    /**
     * Example: 400, 401 and 403 are handled, 404 and 500 are not, and 429 is handled as a special
     * case.
     */
    private boolean shouldHandleHttpException(AccessClientHttpException e) {
        int statusCode = e.getStatusCode();
        return (statusCode < 404) || (statusCode == 429);
    }

    /**
     * Without a service ID, admin comes only from the artifactory_admin property.
     */
    public SimpleUser toArtifactoryUser(UserPrincipal userPrincipal, String password) {
        return toArtifactoryUser(userPrincipal, password, null);
    }

    /**
     * Null scopes mean the token is not an identity token and has no applied-permissions groups. A
     * blank email is stored as null, and the password is wrapped with a null salt.
     */
    public SimpleUser toArtifactoryUser(UserPrincipal userPrincipal, String password, ServiceId serviceId) {
        UserWithGroups user = userPrincipal.user();

        Set<BuiltInUserProperty> userProperties = userPrincipal.userProperties();
        Set<String> tokenScopes = userPrincipal.tokenScopes();
        boolean isIdentityToken = tokenScopes != null
                && AccessTokenAuthenticationProvider.isIdentityToken(new ArrayList<>(tokenScopes));

        UserInfoBuilder builder = new UserInfoBuilder(user.getUsername())
                .email(StringUtils.isBlank(user.getEmail()) ? null : user.getEmail())
                .admin(isAdmin(userProperties, tokenScopes, serviceId, isIdentityToken))
                .policyViewer(userProperties.contains(BuiltInUserProperty.policy_viewer))
                .policyManager(userProperties.contains(BuiltInUserProperty.policy_manager))
                .watchManager(userProperties.contains(BuiltInUserProperty.watch_manager))
                .reportsManager(userProperties.contains(BuiltInUserProperty.reports_manager))
                .updatableProfile(userProperties.contains(BuiltInUserProperty.updatable_profile))
                .passwordDisabled(userProperties.contains(BuiltInUserProperty.disabled_password))
                .lastLogin(user.getLastLoginTime(), user.getLastLoginIp())
                .credentialsExpired(user.isPasswordExpired())
                .groupAdmin(UserMapper.isGroupAdmin(userPrincipal))
                .groups(UserMapper.groupsFromUser(user))
                .password(new SaltedPassword(password, null))
                .status(ArtifactoryUserStatus.getByValue(user.getStatus().getName()))
                .mfaStatus(UserMFAStatus.valueOf(user.getMfaStatus().toString()))
                .realm(GroupMapper.fromAccessRealm(user.getRealm()))
                .appliedPermissionsGroups(
                        userPrincipal.tokenScopes() != null
                                && !TokenScopeUtils.scopeToGroups(userPrincipal.tokenScopes().stream().toList())
                                .isEmpty())
                .transientUser(user.isTransientUser())
                .identity(isIdentityToken);

        // Every custom-data entry becomes a user property, in addition to the built-in fields.
        user.getCustomData().forEach((k, v) -> builder.addProp(new UserProperty(k, v)));
        return new SimpleUser(builder.build());
    }

    /**
     * With no scopes or no service ID, only the property counts. An identity token adds scope
     * admin to the property. Any other scoped token relies only on its scopes, so a user with the
     * admin property but no admin scope on this service is not admin.
     */
    private boolean isAdmin(
            Set<BuiltInUserProperty> userProperties,
            Set<String> scopes,
            ServiceId serviceId,
            boolean isIdentityToken) {
        if (!CollectionUtils.notNullOrEmpty(scopes) || serviceId == null) {
            return userProperties.contains(BuiltInUserProperty.artifactory_admin);
        }

        boolean scopeAdmin = isScopeAdmin(scopes, serviceId);
        if (isIdentityToken) {
            return userProperties.contains(BuiltInUserProperty.artifactory_admin) || scopeAdmin;
        } else {
            return scopeAdmin;
        }
    }

    /**
     * An empty set gives false; a scope must both be accepted as an admin scope token and target
     * the given service.
     */
    public boolean isScopeAdmin(Set<String> scopes, ServiceId serviceId) {
        return scopes.stream()
                .filter(ArtifactoryAdminScopeToken::accepts)
                .anyMatch(scope -> ArtifactoryAdminScopeToken.isAdminScopeOnService(scope, serviceId));
    }
}
