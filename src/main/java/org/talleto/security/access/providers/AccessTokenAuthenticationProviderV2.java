/*
 * Authenticates a request whose secret is an access token by sending the username and token to the
 * access service, then turns the login result into a local SimpleUser. authenticate reads the
 * token, runs authenticateUser to check it remotely and build the user, then wraps the user and
 * the parsed token in an AccessTokenAuthentication. A service principal becomes a user whose admin
 * flag comes only from its token scopes. A user principal is checked against the requested name
 * and may have its username prefixed with "token:". Access client HTTP errors are mapped to Spring
 * Security exceptions, and other client errors are wrapped as token failures.
 */
package org.talleto.security.access.providers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.RealmAwareAuthenticationProvider;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.access.AccessTokenAuthenticationException;
import org.talleto.security.access.AccessTokenAuthenticationProvider;
import org.talleto.security.access.AppliedPermissionsScopeToken;
import org.talleto.security.access.util.AccessAuthProviderUtils;
import org.talleto.security.props.auth.BadPropsAuthException;
import org.talleto.security.props.auth.PropsAuthenticationToken;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.client.auth.LoginResult;
import org.jfrog.access.client.auth.ServicePrincipal;
import org.jfrog.access.client.auth.UserPrincipal;
import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.token.AccessTokenType;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.JwtAccessTokenImpl;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AccessTokenAuthenticationProviderV2 implements RealmAwareAuthenticationProvider {
    /**
     * Used both for the remote login and for the local checks of token type, parsing and
     * verification.
     */
    private final AccessService accessService;

    public AccessTokenAuthenticationProviderV2(AccessService accessService) {
        this.accessService = accessService;
    }

    /**
     * Any AccessClientHttpException with a status the utility handles is turned into a more
     * specific Spring exception there; only unhandled statuses (404 and above, except 429) reach
     * the rethrow below.
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        String password = getCredentials(authentication);

        log.debug("Token authentication is being performed via Access service.");
        try {
            SimpleUser simpleUser = authenticateUser(username, password, authentication);
            return newSuccessfulAccessTokenAuthentication(simpleUser, password, authentication);
        } catch (AccessClientHttpException e) {
            AccessAuthProviderUtils.handleAccessClientHttpException(authentication, e);
            throw e;
        } catch (AccessClientException e) {
            // Non-HTTP client failures, such as connection problems, become a token verification
            // failure with the original error as the cause.
            throw new AccessTokenAuthenticationException("Failed to verify token.", e);
        }
    }

    /**
     * Prefers the raw token value of an existing AccessTokenAuthentication; otherwise it assumes
     * the credentials object is a String.
     */
    private String getCredentials(Authentication authentication) {
        if (authentication instanceof AccessTokenAuthentication) {
            AccessTokenAuthentication accessTokenAuthentication = (AccessTokenAuthentication) authentication;
            return accessTokenAuthentication.getAccessTokenValue();
        }
        return (String) authentication.getCredentials();
    }

    private SimpleUser authenticateUser(
            String username,
            String password,
            Authentication authentication
    ) {
        // Rejected before any remote call, so a JWT sent through the apiKey props header never
        // reaches the login.
        assertNotTokenWithApiKeyHeader(password, authentication);

        // The gRPC call is made inside ensureAuth, which supplies the service-side authentication
        // context the client needs.
        LoginResult loginResult = accessService.ensureAuth(
                () -> accessService.getGrpcAuthClient()
                                   .authenticate(username, password)
        );

        // A failed login that does not raise an HTTP error is reported with the reason text from
        // the result.
        if (!loginResult.isSuccessful()) {
            throw new AccessTokenAuthenticationException("Token failed verification: " +
                    loginResult.getReason());
        }

        AccessPrincipal accessPrincipal = loginResult.getPrincipal();
        // Service principals carry no user properties, so admin is derived only from whether one
        // of their scopes is an admin scope on this service ID.
        if (accessPrincipal instanceof ServicePrincipal principal) {
            return new SimpleUser(
                    new UserInfoBuilder(principal.getName())
                            .admin(AccessAuthProviderUtils.isScopeAdmin(
                                    new HashSet<>(principal.tokenScopes()),
                                    accessService.getArtifactoryServiceId()
                            ))
                            .build()
            );
        } else if (accessPrincipal instanceof UserPrincipal userPrincipal) {
            // Must run before the user is built, so a token issued to someone else fails before
            // any user object is created.
            assertUsernameMatch(userPrincipal, authentication);

            String newUsername = addPrefixIfNeeded(password, userPrincipal);
            SimpleUser simpleUser = AccessAuthProviderUtils.toArtifactoryUser(
                    userPrincipal,
                    password,
                    accessService.getArtifactoryServiceId()
            );
            // The descriptor built by toArtifactoryUser is cast to MutableUserInfo so that its
            // username can be replaced with the prefixed or plain name before it is wrapped again.
            MutableUserInfo userInfo = (MutableUserInfo) simpleUser.getDescriptor();
            userInfo.setUsername(newUsername);
            return new SimpleUser(userInfo);

        } else {
            // Covers a null principal as well; in that case the message shows an empty name.
            throw new AuthenticationServiceException(
                    "Unknown principal type with name `%s`".formatted(
                            Optional.ofNullable(accessPrincipal)
                                    .map(AccessPrincipal::getName)
                                    .orElse("")
                    )
            );
        }
    }

    /**
     * All three conditions must hold: a props token, the key "apiKey", and a value that the
     * service classifies as a JWT access token.
     */
    private void assertNotTokenWithApiKeyHeader(String password, Authentication authentication) {
        if (authentication instanceof PropsAuthenticationToken apiKeyAuthentication
                && "apiKey".equals(apiKeyAuthentication.getPropsKey())
                && accessService.getAccessTokenType(password) == AccessTokenType.JWT_ACCESS_TOKEN
        ) {
            throw new BadPropsAuthException("Props Authentication Token not found");
        }
    }

    /**
     * A blank requested username skips the check, and the comparison ignores case, so "Alice"
     * matches a token for "alice".
     */
    private void assertUsernameMatch(UserPrincipal userPrincipal, Authentication authentication) {
        String username = authentication.getName();
        if (StringUtils.isNotBlank(username)) {
            if (!userPrincipal.user().getUsername().equalsIgnoreCase(username)) {
                throw new AuthenticationServiceException("Wrong username was used");
            }
        }
    }

    /**
     * The "token:" prefix is added only for a non-reference token whose issuer does not start with
     * "jffe" and which is not an identity token. Example: a JWT for alice with scope groups
     * {"readers"} gives "token:alice". Because the checks short-circuit, reference tokens are
     * never parsed here.
     */
    private String addPrefixIfNeeded(String password, UserPrincipal userPrincipal) {
        if (accessService.getAccessTokenType(password) != AccessTokenType.REFERENCE_TOKEN
                && !accessService.parseToken(password).getIssuer().startsWith("jffe")
                && !isIdentityToken(new ArrayList<>(userPrincipal.tokenScopes()))
        ) {
            return "token:" + userPrincipal.user().getUsername();
        } else {
            return userPrincipal.user().getUsername();
        }
    }

    /**
     * True when AppliedPermissionsScopeToken marks the scope as identity, or when the scope's
     * group names are exactly {"*"}; {"*", "dev"} does not qualify.
     */
    private boolean isIdentityToken(List<String> scope) {
        Set<String> groupNames = AccessTokenAuthenticationProvider.collectGroupNamesFromScope(scope);
        return AppliedPermissionsScopeToken.isIdentityToken(scope)
                || ((groupNames.size() == 1) && groupNames.contains("*"));
    }

    /**
     * The answer ignores the class argument and depends only on the service's delegation setting.
     */
    @Override
    public boolean supports(Class<?> authentication) {
        return this.accessService.shouldDelegateTokenOrApiKeyAuthenticationToAccess();
    }

    /**
     * The raw token string stays as the credential value, the parsed token is attached alongside
     * it, and the request details are copied from the incoming authentication.
     */
    private Authentication newSuccessfulAccessTokenAuthentication(
            SimpleUser simpleUser,
            String password,
            Authentication authentication
    ) {
        JwtAccessToken jwtAccessToken = convertToToken(password);
        AccessTokenAuthentication accessTokenAuth = new AccessTokenAuthentication(
                password,
                jwtAccessToken,
                simpleUser,
                null
        );
        accessTokenAuth.setDetails(authentication.getDetails());

        return accessTokenAuth;
    }

    /**
     * Runs after a successful login, so any token type other than reference or JWT access token
     * fails here with an IllegalArgumentException, which authenticate does not catch.
     */
    private JwtAccessToken convertToToken(String password) {
        JwtAccessToken token;
        switch (accessService.getAccessTokenType(password)) {
            case REFERENCE_TOKEN -> token = parseReferenceToken(password);
            case JWT_ACCESS_TOKEN -> token = JwtAccessTokenImpl.parseTokenValue(password);
            default -> throw new IllegalArgumentException("Could not resolve token");
        }

        return token;
    }

    /**
     * Reference tokens are opaque, so they are resolved through a verify call to the service
     * rather than parsed locally; a result without an access token is treated as a failure.
     */
    private JwtAccessToken parseReferenceToken(String password) {
        TokenVerifyResult tokenVerifyResult = accessService.verifyAndGetResult(password);

        log.debug("Got token verify result: {}", tokenVerifyResult);

        JwtAccessToken accessToken = tokenVerifyResult.getAccessToken();
        if (accessToken == null) {
            throw new IllegalArgumentException("Could not verify reference token");
        }

        return accessToken;
    }

    /**
     * No realm name is reported, and no external groups are added.
     */
    @Override
    public String getRealm() {
        return null;
    }

    @Override
    public void addExternalGroups(String username, Set<UserGroupInfo> groups) {
        // intentionally left empty
    }

    /**
     * Always reports the user as unknown to this provider.
     */
    @Override
    public boolean userExists(String userName) {
        return false;
    }
}
