/*
 * Reads Artifactory system settings from a SysConfig given at construction, answers router,
 * JFConnect and node queries, and assembles the central OAuth settings. Every getter queries the
 * SysConfig on each call, so nothing is cached here. getCentralOAuthDefaultConfig walks every
 * OAuthProvidersTypeEnum constant and keeps those with a configured name. It builds an
 * OAuthProviderSettings for each from per-type keys and drops any that
 * validateCentralOAuthProviderConfig rejects.
 */
package org.talleto.config;

import com.jfrog.sysconf.SysConfig;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.api.config.ArtifactorySystemConfig;
import org.talleto.api.config.CentralOAuthSettings;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;

@Slf4j
public class ArtifactorySystemConfigImpl implements ArtifactorySystemConfig {
    private static final String KEY_CENTRAL_OAUTH_ENABLED = "artifactory.security.centralOAuth.enabled";
    private static final String KEY_CENTRAL_OAUTH_REDIRECTURL = "artifactory.security.centralOAuth.redirectUrl";
    private static final String KEY_CENTRAL_OAUTH_PROVIDERS = "artifactory.security.centralOAuth.providers";
    private final SysConfig sysConfig;

    /**
     * Package-private, so instances can only be created from within org.talleto.config.
     */
    ArtifactorySystemConfigImpl(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    @Override
    public String getRouterUrl() {
        return sysConfig.helper().getRouterUrl();
    }

    @Override
    public boolean isRouterEnabled() {
        // When router.enabled is absent, the router counts as enabled.
        return sysConfig.getBoolean("router.enabled", true);
    }

    @Override
    public boolean isJFConnectEnabled() {
        // True if either jfconnect.enabled or jflink.enabled is set true; both default to false,
        // so unset keys mean not enabled.
        return sysConfig.getBoolean("jfconnect.enabled", false)
                || sysConfig.getBoolean("jflink.enabled", false);
    }

    @Override
    public boolean isJFConnectDisabledExplicitly() {
        // The defaults flip to true here, so this is true only when at least one key is set to
        // false; with both keys unset, neither this method nor isJFConnectEnabled returns true.
        return !sysConfig.getBoolean("jfconnect.enabled", true) ||
                !sysConfig.getBoolean("jflink.enabled", true);
    }

    @Override
    public SysConfig getSysConfig() {
        return sysConfig;
    }

    @Override
    public String getNodeId() {
        // Returns null when shared.node.id is not set.
        return (String) sysConfig.get("shared.node.id").orElse(null);
    }

    @Override
    public String getCentralOAuthRedirectUrlOrFail() {
        // Unlike the other getters, this read supplies no default value.
        return sysConfig.getOrFail(KEY_CENTRAL_OAUTH_REDIRECTURL);
    }

    @Override
    public CentralOAuthSettings getCentralOAuthDefaultConfig() {
        // Types are visited in enum declaration order; a type whose name key is missing or empty
        // is dropped before any other key is read.
        List<OAuthProviderSettings> providers = Arrays.stream(OAuthProvidersTypeEnum.values())
                .filter(providerType -> StringUtils.isNotEmpty(
                        sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "name"), "")))
                .map(providerType -> {
                    OAuthProviderSettings provider = new OAuthProviderSettings();
                    provider.setProviderType(providerType.name());
                    // Providers built here are marked central; the booleans enabled, pkce and
                    // useDefaultProxy default to false and are not validated.
                    provider.setCentral(true);
                    provider.setEnabled(sysConfig.getBoolean(getCentralOAuthProviderConfigKey(providerType, "enabled"), false));
                    provider.setName(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "name"), ""));
                    provider.setId(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "id"), ""));
                    provider.setBasicUrl(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "basicUrl"), ""));
                    provider.setApiUrl(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "apiUrl"), ""));
                    provider.setAuthUrl(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "authUrl"), ""));
                    provider.setTokenUrl(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "tokenUrl"), ""));
                    provider.setSecret(sysConfig.get(getCentralOAuthProviderConfigKey(providerType, "secret"), ""));
                    provider.setPkce(sysConfig.getBoolean(getCentralOAuthProviderConfigKey(providerType, "pkce"), false));
                    provider.setUseDefaultProxy(sysConfig.getBoolean(getCentralOAuthProviderConfigKey(providerType, "useDefaultProxy"), false));
                    return provider;
                })
                .filter(this::validateCentralOAuthProviderConfig)
            .collect(Collectors.toList());

        // The global enabled flag is read separately from the provider list, so it may be true
        // while the list is empty.
        return new CentralOAuthSettings(
            sysConfig.getBoolean(KEY_CENTRAL_OAUTH_ENABLED, false),
            providers
        );
    }

    @Nonnull
    private String getCentralOAuthProviderConfigKey(@Nonnull OAuthProvidersTypeEnum providerType, @Nonnull String property) {
        // For a type constant named T and the property id, this yields
        // artifactory.security.centralOAuth.providers.T.id.
        return String.format("%s.%s.%s", KEY_CENTRAL_OAUTH_PROVIDERS, providerType.name(), property);
    }

    /**
     * Returns false at the first empty required field among name, id, basicUrl, apiUrl, authUrl,
     * tokenUrl and secret, and logs one warning for that field only.
     */
    private boolean validateCentralOAuthProviderConfig(@Nonnull OAuthProviderSettings provider) {
        if (StringUtils.isEmpty(provider.getName())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'name'.", provider.getName());
            return false;
        }

        if (StringUtils.isEmpty(provider.getId())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'id'.", provider.getName());
            return false;
        }

        if (StringUtils.isEmpty(provider.getBasicUrl())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'basicUrl'.", provider.getName());
            return false;
        }

        if (StringUtils.isEmpty(provider.getApiUrl())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'apiUrl'.", provider.getName());
            return false;
        }

        if (StringUtils.isEmpty(provider.getAuthUrl())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'authUrl'.", provider.getName());
            return false;
        }

        if (StringUtils.isEmpty(provider.getTokenUrl())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'tokenUrl'.", provider.getName());
            return false;
        }

        if (StringUtils.isEmpty(provider.getSecret())) {
            log.warn("Skipping Central OAuth provider config for type '{}'. Missing 'secret'.", provider.getName());
            return false;
        }

        return true;
    }
}
