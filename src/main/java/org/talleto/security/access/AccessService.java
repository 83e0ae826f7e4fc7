package org.talleto.security.access;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.spring.ReloadableBean;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.auth.GrpcAuthClient;
import org.jfrog.access.client.model.CrowdSetting;
import org.jfrog.access.client.model.HttpSsoSetting;
import org.jfrog.access.client.model.OAuthGeneralSettings;
import org.jfrog.access.client.model.OAuthSetting;
import org.jfrog.access.client.model.SamlSetting;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.model.Realm;
import org.jfrog.access.token.AccessTokenType;
import org.jfrog.access.token.JwtAccessToken;

/**
 * The program's side of the sign-in server: its clients, this service's identity, tokens, the
 * realm switches and the sign-in settings (LDAP, SAML, OAuth, Crowd, HTTP SSO).
 */
public interface AccessService extends ReloadableBean {

    /**
     * @return the client of the sign-in server, null while it is not started
     */
    AccessClient getAccessClient();

    GrpcAuthClient getGrpcAuthClient();

    GrpcPlatformConfigClient getPlatformConfigClient();

    /**
     * Runs a call to the sign-in server; if the client's own credentials were refused, they are
     * renewed and the call is made once more.
     */
    <T> T ensureAuth(Supplier<T> call);

    /**
     * @throws RuntimeException if the sign-in server is not ready
     */
    void readiness();

    /**
     * @param listener told whenever the client is replaced
     */
    void subscribeForClientChanges(AccessClientUpdateListener listener);

    /**
     * @return the id of this service (e.g. "jfrt@01abc")
     */
    ServiceId getArtifactoryServiceId();

    /**
     * Creates a token as the current user.
     */
    CreatedTokenInfo createToken(TokenSpec<?> tokenSpec);

    /**
     * @param allowAnyScope  skip the check that the current user may grant the requested scopes
     * @param allowAnyExpiry skip the limit on the token's life time
     */
    CreatedTokenInfo createToken(TokenSpec<?> tokenSpec, boolean allowAnyScope, boolean allowAnyExpiry);

    void revokeToken(String tokenValue);

    /**
     * @throws org.talleto.api.security.access.TokenNotFoundException if there is no such token
     */
    void revokeTokenById(String tokenId);

    AccessTokenType getAccessTokenType(String tokenValue);

    /**
     * Reads the claims of a token (a JWT or a reference token) without verifying it.
     */
    JwtAccessToken parseToken(String tokenValue);

    TokenVerifyResult verifyAndGetResult(String tokenValue);

    /**
     * @return the user name the token's subject names ("jfrt@01abc/users/bob" gives "bob")
     */
    String extractSubjectUsername(JwtAccessToken token);

    boolean isRealmAuthenticationEnabled(Realm realm);

    /**
     * @return whether logins with a user name and password in the Authorization header are allowed
     */
    boolean isBasicAuthenticationEnabled();

    /**
     * @return whether token and API key logins are checked by the sign-in server
     */
    boolean shouldDelegateTokenOrApiKeyAuthenticationToAccess();

    boolean isOAuthEnabled();

    OAuthGeneralSettings getOAuthGeneralSettings();

    void upsertOAuthGeneralSetting(OAuthGeneralSettings settings);

    List<OAuthSetting> getAllOAuthSettings();

    void upsertOAuthSettings(List<OAuthSetting> settings);

    void removeOAuthSetting(String name);

    SamlSetting getSamlSettings();

    void upsertSamlSetting(SamlSetting setting);

    Optional<CrowdSetting> getCrowdSettings();

    void upsertCrowdSettings(CrowdSetting setting);

    Optional<HttpSsoSetting> getHttpSsoSettings();

    void upsertHttpSsoSettings(HttpSsoSetting setting);

    List<LdapSetting> getLdapSettings();

    void upsertLdapSettings(List<LdapSetting> settings);

    void removeLdapSetting(String key);

    List<LdapGroupSetting> getLdapGroupSettings();

    void upsertLdapGroupSettings(List<LdapGroupSetting> settings);

    /**
     * Removes the LDAP group setting only, keeping the groups imported with it.
     */
    void removeLdapGroupOnly(String name);

    /**
     * Patches the sign-in server's own configuration with the given values (e.g. basic
     * authentication, anonymous access, login attempts, password encryption policy).
     */
    void updateConfigurationModel(Map<String, Object> configuration);

    /**
     * @param path a dotted path of the sign-in server's configuration, as
     *             {@link #updateConfigurationModel(Map)} writes it (e.g.
     *             "security.authentication.anonAccessEnabled")
     * @return the value there, null if none
     */
    Object getConfigurationValue(String path);
}
