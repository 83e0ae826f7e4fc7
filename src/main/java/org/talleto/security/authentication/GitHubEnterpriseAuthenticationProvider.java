/*
 * Lets Docker and OCI registry token requests sign in through the default OAuth provider,
 * exchanging the request's Authorization header for a provider token. Spring Security first calls
 * supports, which reads the current servlet request from a thread-local and accepts only v2/token
 * calls on docker or oci API paths that carry a basic auth header while OAuth is enabled.
 * authenticate reads the same thread-local request, gets a token from the OAuth handler, then
 * finds or creates the external user and stores the token for that user. A null result leaves the
 * decision to other providers.
 */
package org.talleto.security.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.UserGroupService;
import org.talleto.request.RequestThreadLocal;
import org.talleto.security.ExternalProviderBase;
import org.talleto.security.RealmAwareAuthenticationProvider;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.webapp.servlet.RequestUtils;
import org.jfrog.access.client.model.OAuthGeneralSettings;
import org.jfrog.access.client.model.OAuthSetting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class GitHubEnterpriseAuthenticationProvider extends ExternalProviderBase implements RealmAwareAuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(GitHubEnterpriseAuthenticationProvider.class);
    private final UserGroupService userGroupService;
    private final AccessService accessService;

    @Autowired
    public GitHubEnterpriseAuthenticationProvider(AddonsManager addonsManager, UserGroupService userGroupService,
            AccessService accessService) {
        super(addonsManager);
        this.userGroupService = userGroupService;
        this.accessService = accessService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        log.debug("Trying to authenticate using GitHub enterprise.");
        // The request is taken from the thread-local, not from the Authentication object, so
        // outside a servlet request thread nothing is attempted and null lets the next provider
        // decide.
        HttpServletRequest request = RequestThreadLocal.getRequest();
        if (request == null) {
            return null;
        }

        OAuthHandler oAuthHandler = ContextHelper.get().beanForType(OAuthHandler.class);
        List<OAuthSetting> oauthSettings = accessService.getAllOAuthSettings();
        OAuthGeneralSettings oAuthGeneralSettings = accessService.getOAuthGeneralSettings();
        // Settings are checked before any token exchange, so disabled OAuth or an empty setting
        // list makes no outbound call.
        if (!oAuthGeneralSettings.isEnable() || oauthSettings == null || oauthSettings.isEmpty()) {
            log.debug("Oauth settings were removed. Can't use authentication provider.");
            return null;
        }


        String defaultProvider = oAuthGeneralSettings.getDefaultSetting();
        // The raw Authorization header is forwarded whole. A null model means the handler could
        // not create a token with the named default provider.
        OauthModel model = oAuthHandler.getCreateToken(defaultProvider, request.getHeader("Authorization"));
        if (model == null) {
            log.debug("OAuth is not available to create a token with {}.", defaultProvider);
            return null;
        }
        if (model instanceof OauthErrorModel) {
            log.debug("Authentication with GitHubEnterprise failed with status code: {} and message: {}",
                    ((OauthErrorModel) model).getStatusCode(), ((OauthErrorModel) model).getInternalErrorMsg());
            return null;
        }

        // The default provider name must match a stored setting. If none does, the token already
        // obtained is never stored and an IllegalStateException is thrown instead of returning
        // null.
        OAuthSetting defaultOAuthSetting = oauthSettings.stream()
            .filter(oAuthSetting -> oAuthSetting.getName().equals(defaultProvider))
            .findFirst().orElseThrow(() -> new IllegalStateException("Default OAuth setting not found"));
        // The second argument is the negation of auto user creation, so with auto creation on it
        // is false. The third passes the profile access flag through unchanged.
        UserInfo userInfo = userGroupService.findOrCreateExternalAuthUser(authentication.getPrincipal().toString(), !defaultOAuthSetting.isAutoUserCreation(), defaultOAuthSetting.isAllowUserToAccessProfile());
        // Saves the provider token under the principal name with the "basictoken" key, after the
        // user lookup or creation above.
        userGroupService.createPropsToken(authentication.getPrincipal().toString(), "basictoken", ((AuthenticationModel) model).getToken());
        log.debug("Successfully authenticated using GitHub enterprise.");
        // The incoming credentials and authorities are carried over unchanged, and the OAuth model
        // is kept on the result.
        return  new OauthAuthentication(new SimpleUser(userInfo), authentication.getCredentials(),  authentication.getAuthorities(), model);
    }

    @Override
    public boolean supports(Class<?> aClass) {
        HttpServletRequest request = RequestThreadLocal.getRequest();
        if (request == null) {
            return false;
        }
        String url = request.getRequestURI();
        // For example, "/api/docker/local/v2/token" passes this check and the next, while
        // "/api/docker/local/v2/_catalog" passes here but fails the suffix check.
        if(!url.contains("api/docker/") && !url.contains("api/oci/")) {
            log.debug("Non docker request. Github provider supports only docker requests.");
            return false;
        }
        if(!url.endsWith("v2/token")) {
            log.debug("Non token request. Github provider supports only docker token requests");
            return false;
        }
        if(!RequestUtils.isBasicAuthHeaderPresent(request)) {
            log.debug("No basic auth header. Github provider supports only docker token requests with auth header");
            return false;
        }
        // The last gate is the global OAuth switch, so when it is off even a matching token
        // request is left to other providers.
        return accessService.isOAuthEnabled();
    }

    @Override
    public String getRealm() {
        return "oauth";
    }

    @Override
    public void addExternalGroups(String username, Set<UserGroupInfo> groups) {
    }

    @Override
    public boolean userExists(String userName) {
        // Passes false as the second argument to findUser, and counts any non-null result as an
        // existing user.
        return userGroupService.findUser(userName, false) != null;
    }
}
