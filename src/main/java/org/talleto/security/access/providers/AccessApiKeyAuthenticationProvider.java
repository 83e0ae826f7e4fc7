/*
 * Authenticates PropsAuthenticationToken requests by sending the username and password to the
 * Access gRPC auth client. On success it builds a new authenticated PropsAuthenticationToken
 * around the user mapped from the returned principal. That token carries over the props key,
 * authorities and details of the incoming token. HTTP errors from the Access client are passed to
 * a shared handler and rethrown.
 */
package org.talleto.security.access.providers;

import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.security.RealmAwareAuthenticationProvider;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.util.AccessAuthProviderUtils;
import org.talleto.security.props.auth.PropsAuthenticationToken;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.LoginResult;
import org.jfrog.access.client.auth.UserPrincipal;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class AccessApiKeyAuthenticationProvider implements RealmAwareAuthenticationProvider {
    private final AccessService accessService;

    public AccessApiKeyAuthenticationProvider(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Any other token type fails here with IllegalArgumentException before Access is called.
        Assert.isInstanceOf(PropsAuthenticationToken.class, authentication,
                "Only Props Authentication Token is supported");
        log.debug("Props authentication is being performed via Access service.");
        try {
            PropsAuthenticationToken propsAuthenticationToken = (PropsAuthenticationToken) authentication;
            String username = authentication.getName();
            String password = (String) authentication.getCredentials();

            // The gRPC call is wrapped by ensureAuth of AccessService rather than made directly.
            LoginResult loginResult = accessService.ensureAuth(() ->
                    accessService.getGrpcAuthClient().authenticate(username, password));

            // An unsuccessful result becomes BadCredentialsException, which the catch below does
            // not intercept.
            if (!loginResult.isSuccessful()) {
                throw new BadCredentialsException("Bad Credentials");
            }
            // A successful login must carry its principal; a null one fails with NullPointerException.
            SimpleUser simpleUser = AccessAuthProviderUtils.toArtifactoryUser(
                    (UserPrincipal) Objects.requireNonNull(loginResult.getPrincipal()), password);
            // The plain password from the request is stored as the new token's credentials.
            PropsAuthenticationToken propsAuthentication = new PropsAuthenticationToken(simpleUser,
                    propsAuthenticationToken.getPropsKey(), password,
                    propsAuthenticationToken.getAuthorities());
            propsAuthentication.setDetails(authentication.getDetails());
            propsAuthentication.setAuthenticated(true);
            return propsAuthentication;
        } catch (AccessClientHttpException e) {
            // The handler runs first, then the same exception propagates unless the handler itself
            // throws.
            AccessAuthProviderUtils.handleAccessClientHttpException(authentication, e);
            throw e;
        }
    }

    @Override
    public void addExternalGroups(String username, Set<UserGroupInfo> groups) {
        // No external groups are added by this provider
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // The provider accepts a token only while Access is set to take token or API key
        // authentication, and only for classes that PropsAuthenticationToken can be assigned to.
        return accessService.shouldDelegateTokenOrApiKeyAuthenticationToAccess() &&
                authentication.isAssignableFrom(PropsAuthenticationToken.class);
    }

    @Override
    public boolean userExists(String userName) {
        // Always false, so this provider never confirms that a user exists.
        return false;
    }

    @Override
    public String getRealm() {
        // No realm name is reported for this provider.
        return null;
    }
}
