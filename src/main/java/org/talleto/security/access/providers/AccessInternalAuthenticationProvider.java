/*
 * Authenticates internal-realm users through the Access gRPC auth client. authenticate picks a UI
 * login or a plain login from the token and its details, and turns a failed or principal-less
 * result into AccessClientException. It forwards any cookie from the result to the current
 * response and request held in thread locals. It then returns an AccessResponseAuthentication for
 * the mapped user, while HTTP errors from the Access client go through a shared handler and are
 * rethrown.
 */
package org.talleto.security.access.providers;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.UiAuthenticationDetails;
import org.talleto.api.security.SecurityService;
import org.talleto.request.RequestThreadLocal;
import org.talleto.response.ResponseThreadLocal;
import org.talleto.security.AnonymousAuthenticationToken;
import org.talleto.security.EncryptedPasswordAuthenticationToken;
import org.talleto.security.InternalUsernamePasswordAuthenticationToken;
import org.talleto.security.RealmAwareAuthenticationProvider;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessResponseAuthentication;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.util.AccessAuthProviderUtils;
import org.talleto.storage.db.security.service.access.UserMapper;
import org.talleto.util.SecurityUtils;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.LoginResult;
import org.jfrog.access.client.auth.UserPrincipal;
import org.jfrog.access.model.Realm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AccessInternalAuthenticationProvider implements RealmAwareAuthenticationProvider {

    private final AccessService accessService;
    private final SecurityService securityService;

    @Autowired
    public AccessInternalAuthenticationProvider(
            AccessService accessService, SecurityService securityService) {
        this.accessService = accessService;
        this.securityService = securityService;
    }

    @Override
    public String getRealm() {
        return Realm.INTERNAL.getName();
    }

    @Override
    public void addExternalGroups(String username, Set<UserGroupInfo> groups) {
        // No external groups are added by this provider
    }

    @Override
    public boolean userExists(String userName) {
        return false;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // The token class is not checked; whether Access has the internal realm enabled decides
        // support for every token type.
        return accessService.isRealmAuthenticationEnabled(Realm.INTERNAL);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        String password = (String) authentication.getCredentials();
        // Runs before the anonymous check and before any call to Access.
        SecurityUtils.forceEnableBasicAuthIfNeeded();
        // With anonymous access disabled, a request named as the anonymous user gets an
        // AnonymousAuthenticationToken without contacting Access.
        if (!securityService.isAnonAccessEnabled() && UserInfo.isAnonymous(authentication.getName())) {
            return new AnonymousAuthenticationToken();
        }
        log.debug("Internal authentication is being performed via Access service.");
        try {
            LoginResult loginResult;
            // UI logins and InternalUsernamePasswordAuthenticationToken use uiLogin; every other
            // token uses authenticate.
            if ((authentication.getDetails() instanceof UiAuthenticationDetails) || authentication instanceof InternalUsernamePasswordAuthenticationToken) {
                loginResult = accessService.ensureAuth(() -> accessService.getGrpcAuthClient().uiLogin(username, password));
            } else {
                // An EncryptedPasswordAuthenticationToken sends its encrypted password to Access
                // in place of the credentials.
                String updatedPassword = (authentication instanceof EncryptedPasswordAuthenticationToken) ?
                        ((EncryptedPasswordAuthenticationToken) authentication).getEncryptedPassword() : password;
                loginResult = accessService.ensureAuth(() ->
                        accessService.getGrpcAuthClient().authenticate(username, updatedPassword));

            }

            // Both checks are needed because the principal is cast and mapped below.
            if (!loginResult.isSuccessful() || loginResult.getPrincipal() == null) {
                throw new AccessClientException("Authentication is not successful");
            }

            // The cookie is added to the response and also set as a request attribute named after
            // the cookie, holding its value. Either step is skipped when no response or request is
            // bound to the thread, and both are skipped when the login returned no cookie.
            Optional<Cookie> optionalCookie = Optional.ofNullable(AccessCookieParser.parse(loginResult.getCookie()));
            Optional<HttpServletResponse> optionalResponse = Optional.ofNullable(ResponseThreadLocal.getResponse());
            Optional<HttpServletRequest> optionalRequest = Optional.ofNullable(RequestThreadLocal.getRequest());

            optionalCookie.ifPresent(cookie -> {
                optionalResponse.ifPresent(resp -> resp.addCookie(cookie));
                optionalRequest.ifPresent(req -> req.setAttribute(cookie.getName(), cookie.getValue()));
            });
            // The user is built with the credentials from the token, not the encrypted password.
            SimpleUser simpleUser = UserMapper.toArtifactoryUser(
                    (UserPrincipal) Objects.requireNonNull(loginResult.getPrincipal()), password);
            return new AccessResponseAuthentication(true, simpleUser);
        } catch (AccessClientHttpException e) {
            // The handler runs first, then the original exception propagates.
            AccessAuthProviderUtils.handleAccessClientHttpException(authentication, e);
            throw e;
        }
    }
}
