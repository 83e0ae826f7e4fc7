/*
 * Owns one in-process sign-in server, created at init under the home's etc/security directory and
 * named by the home's server id, and routes most methods to it. Methods that go through server()
 * throw IllegalStateException while no server is running, whereas getAccessClient reads the field
 * directly and returns null then. The server reference is volatile and listeners are kept in a
 * copy-on-write list, so other threads can read the server and subscribe without a lock. Settings
 * are stored on the server by settings class and key, and the getters fall back to defaults when
 * nothing is stored.
 */
package org.talleto.security.access;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.talleto.Main;
import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenNotFoundException;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.access.convertor.LdapArtifactoryAndAccessConvertor;
import org.talleto.spring.Reloadable;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.GrpcAuthClient;
import org.jfrog.access.client.model.CrowdSetting;
import org.jfrog.access.client.model.HttpSsoSetting;
import org.jfrog.access.client.model.OAuthGeneralSettings;
import org.jfrog.access.client.model.OAuthSetting;
import org.jfrog.access.client.model.SamlSetting;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.client.token.TokenResponse;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.model.Realm;
import org.jfrog.access.server.AccessServer;
import org.jfrog.access.token.AccessTokenType;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.util.TokenScopeUtils;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * The program's {@link AccessService}: it starts the in-process sign-in server (whose signing key
 * is kept in the home's {@code etc/security/}) and works through it. This service is "jfrt@" and
 * the node id; at start it registers the node's endpoints with the router.
 */
@Slf4j
@Service
@Reloadable(beanClass = AccessService.class, listenOn = CentralConfigKey.none)
public class AccessServiceImpl implements AccessService {

    /**
     * The SAML settings the sign-in server reports while SAML was never configured: integration
     * off, users created on first login, audience restriction checked.
     */
    public static final SamlSetting SAML_DEFAULT_SETTINGS = SamlSetting.builder()
            .enableIntegration(false)
            .autoUserCreation(true)
            .verifyAudienceRestriction(true)
            .build();

    /**
     * Marker in a token subject after which the user name follows; extractSubjectUsername splits
     * on it.
     */
    private static final String USERS_PART = "/users/";

    /**
     * Copy-on-write, so init can notify listeners while another thread subscribes, without a
     * ConcurrentModificationException.
     */
    private final List<AccessClientUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null before init and after destroy. Volatile, so the server set at init is seen by request
     * threads.
     */
    private volatile AccessServer server;

    @Override
    public void init() {
        ArtifactoryHome home = ArtifactoryHome.get();
        // The service id pairs the fixed "jfrt" type with this node's server id.
        server = new AccessServer(new File(home.getEtcDir(), "security"), new ServiceId("jfrt", home.getServerId()));
        log.info("Sign-in server started for {}", server.getServiceId());
        // substring(1) drops the first character of the context path, so a path such as "/x" is
        // registered as "x".
        server.registerWithRouter(new ArtifactoryRouterRegistrationData(server.getServiceId(), home.getServerId(),
                Main.CONTEXT_PATH.substring(1)).build());
        // Listeners are told only after the server is set and registered, so anything they fetch
        // sees the new server. Listeners that subscribe later hear only of later starts.
        listeners.forEach(AccessClientUpdateListener::onClientUpdate);
    }

    @Override
    public void destroy() {
        // From here on, server() throws and getAccessClient returns null until init runs again.
        server = null;
    }

    private AccessServer server() {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same server even if destroy runs in between.
        AccessServer current = server;
        if (current == null) {
            throw new IllegalStateException("The sign-in server is not started");
        }
        return current;
    }

    @Override
    public AccessClient getAccessClient() {
        // Returns the raw field, which is null while stopped as the interface documents, instead
        // of throwing like server().
        return server;
    }

    @Override
    public GrpcAuthClient getGrpcAuthClient() {
        return server();
    }

    @Override
    public GrpcPlatformConfigClient getPlatformConfigClient() {
        return server();
    }

    /**
     * The in-process server takes no client credentials, so there are none to renew.
     */
    @Override
    public <T> T ensureAuth(Supplier<T> call) {
        return call.get();
    }

    @Override
    public void readiness() {
        // Ready means only that a server is set; server() throws IllegalStateException otherwise.
        server();
    }

    @Override
    public void subscribeForClientChanges(AccessClientUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public ServiceId getArtifactoryServiceId() {
        return server().getServiceId();
    }

    @Override
    public CreatedTokenInfo createToken(TokenSpec<?> tokenSpec) {
        return createToken(tokenSpec, false, false);
    }

    /**
     * A non-admin may only create tokens for itself with its own rights or groups, living at most
     * the default token life time.
     */
    @Override
    public CreatedTokenInfo createToken(TokenSpec<?> tokenSpec, boolean allowAnyScope, boolean allowAnyExpiry) {
        long defaultExpiry = ConstantValues.accessTokenExpiresInDefault.getLong();
        // A missing expiresIn takes the default. For example, with a default of 3600 seconds and
        // none given, the token lives 3600 seconds.
        long expiresIn = tokenSpec.getExpiresIn() != null ? tokenSpec.getExpiresIn() : defaultExpiry;
        Authentication authentication = AuthenticationHelper.getAuthentication();
        // The same rule as in SecurityServiceImpl: only an authenticated SimpleUser counts. A
        // system login carries an admin SimpleUser and so skips both checks.
        SimpleUser user = authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof SimpleUser simpleUser ? simpleUser : null;
        // Effective administrators skip both checks. Anyone else must pass the scope check unless
        // allowAnyScope is set, and the life-time check unless allowAnyExpiry is set.
        if (user == null || !user.isEffectiveAdmin()) {
            if (!allowAnyScope && !maySelfGrant(tokenSpec, user)) {
                throw new AuthorizationException("The current user may not create a token for '"
                        + tokenSpec.getSubject() + "' with scopes " + tokenSpec.getScope());
            }
            // Zero or negative life times are refused, as are life times above the default. With a
            // default of 3600, a value of 0 or 7200 fails and 3600 passes.
            if (!allowAnyExpiry && (expiresIn <= 0 || expiresIn > defaultExpiry)) {
                throw new AuthorizationException("A token may live at most " + defaultExpiry + " seconds");
            }
        }
        // For user tokens, the plain user name is turned into the server's full subject; other
        // specs pass their subject through unchanged.
        String subject = tokenSpec instanceof UserTokenSpec ? server().subjectOf(tokenSpec.getSubject())
                : tokenSpec.getSubject();
        TokenResponse response = server().create(TokenRequest.builder().subject(subject)
                .scopes(tokenSpec.getScope()).audience(tokenSpec.getAudience()).expiresIn(expiresIn)
                .refreshable(tokenSpec.isRefreshable()).extension(tokenSpec.getExtension()).build());
        // The returned value, life time and scope come from the server's response, not from the
        // request.
        return new CreatedTokenInfo(response.getTokenValue(), response.getExpiresIn(), response.getScope());
    }

    private static boolean maySelfGrant(TokenSpec<?> tokenSpec, SimpleUser user) {
        // Refused outright when there is no user, when the user is anonymous, when the spec is not
        // a user spec, or when the subject differs from the caller's own name (compared ignoring
        // case).
        if (user == null || user.isAnonymous() || !(tokenSpec instanceof UserTokenSpec)
                || !user.getUsername().equalsIgnoreCase(tokenSpec.getSubject())) {
            return false;
        }
        // "*" is added to the caller's group names, so a scope whose groups come out as "*" is
        // accepted.
        Set<String> ownGroups = new HashSet<>(List.of("*"));
        user.getDescriptor().getGroups().stream().map(UserGroupInfo::getGroupName).forEach(ownGroups::add);
        // Every requested scope must either be the applied-permissions user scope or name at least
        // one group, all of them the caller's own or "*". With groups {dev}, a scope for dev
        // passes, one for dev and ops fails, and one naming no group fails. An empty scope list
        // passes, since allMatch is true on an empty stream.
        return tokenSpec.getScope().stream().allMatch(scope -> scope.equals(AppliedPermissionsScopeToken.APPLIED_PERMISSIONS_USER)
                || (!TokenScopeUtils.scopeToGroups(scope).isEmpty()
                && ownGroups.containsAll(TokenScopeUtils.scopeToGroups(scope))));
    }

    @Override
    public void revokeToken(String tokenValue) {
        // Only values in JWT form are accepted; anything else gets a 400 error before the server
        // is asked.
        if (!AccessServer.isJwt(tokenValue)) {
            throw new AccessClientHttpException(400, "Not a token", null);
        }
        server().revoke(tokenValue);
    }

    @Override
    public void revokeTokenById(String tokenId) {
        // A false result from revokeById is reported as a missing token.
        if (!server().revokeById(tokenId)) {
            throw new TokenNotFoundException("No token '" + tokenId + "' to revoke");
        }
    }

    @Override
    public AccessTokenType getAccessTokenType(String tokenValue) {
        // Null and any value not in JWT form give UNKNOWN. PasswordDecryptingManager relies on
        // this to send such a password to the password providers instead of the token providers.
        return tokenValue != null && AccessServer.isJwt(tokenValue) ? AccessTokenType.JWT_ACCESS_TOKEN
                : AccessTokenType.UNKNOWN;
    }

    @Override
    public JwtAccessToken parseToken(String tokenValue) {
        return server().parse(tokenValue);
    }

    @Override
    public TokenVerifyResult verifyAndGetResult(String tokenValue) {
        return server().verify(tokenValue);
    }

    @Override
    public String extractSubjectUsername(JwtAccessToken token) {
        String subject = token.getSubject();
        // Takes everything after the first "/users/", so "svc/users/bob" gives "bob". A subject
        // without the marker, or a null subject, is returned unchanged.
        int users = subject == null ? -1 : subject.indexOf(USERS_PART);
        return users < 0 ? subject : subject.substring(users + USERS_PART.length());
    }

    @Override
    public boolean isRealmAuthenticationEnabled(Realm realm) {
        // INTERNAL is always on. LDAP is on when any stored LDAP setting is enabled, and SAML
        // follows its settings or the disabled default. Crowd is on only when a setting exists and
        // is enabled, and any other realm reads as off.
        if (Realm.INTERNAL.equals(realm)) {
            return true;
        } else if (Realm.LDAP.equals(realm)) {
            return server().settings(org.jfrog.access.client.model.LdapSetting.class).stream()
                    .anyMatch(org.jfrog.access.client.model.LdapSetting::isEnabled);
        } else if (Realm.SAML.equals(realm)) {
            return getSamlSettings().isEnableIntegration();
        } else if (Realm.CROWD.equals(realm)) {
            return getCrowdSettings().map(CrowdSetting::isEnable).orElse(false);
        }
        return false;
    }

    @Override
    public boolean isBasicAuthenticationEnabled() {
        // As with the other flags, only a stored Boolean true enables it.
        return Boolean.TRUE.equals(getConfigurationValue("security.authentication.basicAuthEnabled"));
    }

    @Override
    public boolean shouldDelegateTokenOrApiKeyAuthenticationToAccess() {
        // Fixed to true; token and API key logins are always checked by the in-process server.
        return true;
    }

    @Override
    public boolean isOAuthEnabled() {
        return getOAuthGeneralSettings().isEnable();
    }

    @Override
    public OAuthGeneralSettings getOAuthGeneralSettings() {
        // When nothing is stored, a newly built default is returned, so isOAuthEnabled then
        // follows the builder's default.
        return server().settings(OAuthGeneralSettings.class).stream().findFirst()
                .orElseGet(() -> OAuthGeneralSettings.builder().build());
    }

    @Override
    public void upsertOAuthGeneralSetting(OAuthGeneralSettings settings) {
        // Single-instance setting kinds are stored under one fixed key, so each upsert replaces
        // the previous setting.
        server().upsertSetting(OAuthGeneralSettings.class, "", settings);
    }

    @Override
    public List<OAuthSetting> getAllOAuthSettings() {
        return server().settings(OAuthSetting.class);
    }

    @Override
    public void upsertOAuthSettings(List<OAuthSetting> settings) {
        // Each OAuth setting is keyed by its name, so an existing name is replaced and new names
        // are added.
        settings.forEach(setting -> server().upsertSetting(OAuthSetting.class, setting.getName(), setting));
    }

    @Override
    public void removeOAuthSetting(String name) {
        server().removeSetting(OAuthSetting.class, name);
    }

    @Override
    public SamlSetting getSamlSettings() {
        // Falls back to SAML_DEFAULT_SETTINGS when nothing is stored, which keeps SAML off in
        // isRealmAuthenticationEnabled.
        return server().settings(SamlSetting.class).stream().findFirst().orElse(SAML_DEFAULT_SETTINGS);
    }

    @Override
    public void upsertSamlSetting(SamlSetting setting) {
        server().upsertSetting(SamlSetting.class, "", setting);
    }

    @Override
    public Optional<CrowdSetting> getCrowdSettings() {
        return server().settings(CrowdSetting.class).stream().findFirst();
    }

    @Override
    public void upsertCrowdSettings(CrowdSetting setting) {
        server().upsertSetting(CrowdSetting.class, "", setting);
    }

    @Override
    public Optional<HttpSsoSetting> getHttpSsoSettings() {
        return server().settings(HttpSsoSetting.class).stream().findFirst();
    }

    @Override
    public void upsertHttpSsoSettings(HttpSsoSetting setting) {
        server().upsertSetting(HttpSsoSetting.class, "", setting);
    }

    @Override
    public List<LdapSetting> getLdapSettings() {
        // Each stored LDAP setting is converted from the server's model to the program's
        // LdapSetting on every read.
        return server().settings(org.jfrog.access.client.model.LdapSetting.class).stream()
                .map(LdapArtifactoryAndAccessConvertor::convertLdapAccessSettingToArtiFactoryLdapSetting).toList();
    }

    @Override
    public void upsertLdapSettings(List<LdapSetting> settings) {
        // Each setting is converted to the server's model and stored one at a time under its key,
        // replacing any stored setting with the same key.
        settings.stream().map(LdapArtifactoryAndAccessConvertor::convertLdapArtifactorySettingToAccessLdapSetting)
                .forEach(setting -> server().upsertSetting(org.jfrog.access.client.model.LdapSetting.class,
                        setting.getKey(), setting));
    }

    @Override
    public void removeLdapSetting(String key) {
        server().removeSetting(org.jfrog.access.client.model.LdapSetting.class, key);
    }

    @Override
    public List<LdapGroupSetting> getLdapGroupSettings() {
        return server().settings(org.jfrog.access.client.model.LdapGroupSetting.class).stream()
                .map(LdapArtifactoryAndAccessConvertor::convertAccessLdapGroupSettingToArtifactoryLdapGroupSetting)
                .toList();
    }

    @Override
    public void upsertLdapGroupSettings(List<LdapGroupSetting> settings) {
        // Keyed by the converted setting's name, so a group setting with an existing name is
        // replaced.
        settings.stream().map(LdapArtifactoryAndAccessConvertor::convertArtifactoryLdapGroupSettingTOAccessGroupSetting)
                .forEach(setting -> server().upsertSetting(org.jfrog.access.client.model.LdapGroupSetting.class,
                        setting.getName(), setting));
    }

    @Override
    public void removeLdapGroupOnly(String name) {
        server().removeSetting(org.jfrog.access.client.model.LdapGroupSetting.class, name);
    }

    @Override
    public void updateConfigurationModel(Map<String, Object> configuration) {
        server().updateConfiguration(configuration);
    }

    @Override
    public Object getConfigurationValue(String path) {
        // Returns whatever object the server holds at the path. Callers compare it with
        // Boolean.TRUE or with its string form.
        return server().configurationValue(path);
    }
}
