/*
 * Moves the security.oauthSettings section of a parsed YAML map into Access and deletes that
 * section from the map. migrate passes the section to migrateOAuthSettings, which first reads the
 * stored general settings and providers. It then merges the YAML values over them through
 * parseGeneral and parseProviderConfigs, runs validateProviders, and only after that writes
 * through updateOAuthSettingsInAccess. The helpers share a list of names to delete, a list of
 * settings to upsert, and one AtomicInteger that counts changed general fields, moved or deleted
 * providers, and copied provider fields. Provider maps from the YAML are changed in place, because
 * each recognised key is removed as it is copied.
 */
package org.talleto.security.access.migration.populator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.aol.AolService;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.access.AccessService;
import org.jfrog.access.client.model.OAuthGeneralSettings;
import org.jfrog.access.client.model.OAuthSetting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Migrates the OAuth settings section of the YAML configuration to Access.
 */
@Slf4j
@Component
@Scope("prototype")
public class OAuthSettingsMigrationHandler implements PatchYamlAccessConfigMigrationHandler {

    private final AccessService accessService;
    /**
     * Consulted only by validateProviders, which rejects providers using the default proxy when
     * aolService.isAol() is true.
     */
    private final AolService aolService;

    @Autowired
    OAuthSettingsMigrationHandler(AccessService accessService, AolService aolService) {
        this.accessService = accessService;
        this.aolService = aolService;
    }

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        // An AtomicInteger rather than an int, so the helpers and the forEach lambdas can all add
        // to the same count.
        AtomicInteger movedResources = new AtomicInteger();
        if (yamlConfigMap.containsKey("security")) {
            // Get the security section
            Map<Object, Object> security = (Map<Object, Object>) yamlConfigMap.get("security");

            // Check if the oauthSettings section exists
            if (security.containsKey("oauthSettings")) {
                Map<Object, Object> oAuthSettings = (Map<Object, Object>) security.get("oauthSettings");

                // The section is removed only after this call returns. If validation throws, the
                // section stays in the YAML map and nothing has been written to Access. A key
                // holding null still reaches this call, where it is treated like a missing
                // provider list and every stored provider is deleted.
                migrateOAuthSettings(oAuthSettings, movedResources);

                // Remove the original section
                security.remove("oauthSettings");
            }
        }
        return movedResources.get();
    }


    /**
     * Reads the stored state before parsing, because every YAML value is compared against it:
     * unchanged general fields are not counted, and provider fields the YAML omits keep their
     * stored values.
     */
    private void migrateOAuthSettings(Map<Object, Object> oAuthSettings, AtomicInteger movedResources) {
        // Get the existing OAuth general settings
        OAuthGeneralSettings oldGeneral = accessService.getOAuthGeneralSettings();

        // Get all existing OAuth provider settings
        List<OAuthSetting> oldProviders = accessService.getAllOAuthSettings();

        // Names queued here are removed only after the upserts have run, in
        // updateOAuthSettingsInAccess.
        List<String> toDelete = new ArrayList<>();
        List<OAuthSetting> toAddOrUpdate = new ArrayList<>();
        // Parse the new configuration
        Pair<Boolean, OAuthGeneralSettings> newGeneralPair = parseGeneral(oAuthSettings, oldGeneral, movedResources);

        // Default to the existing values if the new configuration does not provide them
        boolean finalAutoCreateUsers = getAutoCreateUsers(oAuthSettings, oldProviders);
        // persistUsers and allowUserToAccessProfile are single YAML values but are stored on every
        // provider in Access. When the YAML omits one, the first stored provider's value is used,
        // or false if none is stored. For stored providers a (autoUserCreation true) and b (false)
        // with no persistUsers key, the result is true, and when the YAML lists providers, b is
        // rebuilt with true.
        boolean finalAllowAccessToProfile = getAllowAccessToProfile(oAuthSettings, oldProviders);


        // Three cases: a non-empty provider map is merged; a provider map that is null or empty,
        // or a missing key, deletes every stored provider and counts one for each.
        if (oAuthSettings != null && oAuthSettings.containsKey("oauthProvidersSettings")) {
            Map<String, Object> providerSettings = (Map<String, Object>) oAuthSettings.get("oauthProvidersSettings");
            if (providerSettings != null && !providerSettings.isEmpty()) {
                // Stored providers the YAML does not name are kept. The stream below rebuilds them
                // only when either flag differs, and those rebuilds add nothing to the count.
                for (Map.Entry<String, Object> entry : providerSettings.entrySet()) {
                    String providerName = entry.getKey();
                    // Each key is a provider name and its value must be a map; a null or empty map
                    // queues that name for deletion.
                    Map<Object, Object> providerConfig = (Map<Object, Object>) entry.getValue();

                    // All listed providers are merged before the stored ones are checked, so the name
                    // filter below skips providers already queued from the YAML.
                    parseProviderConfigs(providerConfig, toDelete, providerName, movedResources,
                            oldProviders, finalAutoCreateUsers, finalAllowAccessToProfile, toAddOrUpdate);
                }

                // Find existing OAuth providers that need updating (if persistUsers or allowUserToAccessProfile changed)
                List<OAuthSetting> toUpdateExisting = oldProviders.stream()
                        .filter(oAuthSetting -> oAuthSetting.isAutoUserCreation() != finalAutoCreateUsers ||
                                oAuthSetting.isAllowUserToAccessProfile() != finalAllowAccessToProfile)
                        .filter(oAuthSetting -> toAddOrUpdate.stream()
                                .noneMatch(newSetting -> newSetting.getName().equals(oAuthSetting.getName())))
                        .map(oAuthSetting -> oAuthSetting.toBuilder()
                                .autoUserCreation(finalAutoCreateUsers)
                                .allowUserToAccessProfile(finalAllowAccessToProfile)
                                .build())
                        .toList();

                // Add the existing providers that need to be updated
                toAddOrUpdate.addAll(toUpdateExisting);
            } else {
                log.debug("Removing existing OAuth provider settings as the new configuration is empty.");
                // Remove existing OAuth providers that are not in the new configuration
                oldProviders.forEach(oAuthSetting -> {
                    log.debug("Removing OAuth provider setting: {}", oAuthSetting.getName());
                    toDelete.add(oAuthSetting.getName());
                    movedResources.getAndIncrement(); // Increment the counter for each removed provider
                });
            }
        } else {
            log.debug("Removing existing OAuth provider settings as the new configuration is missing.");
            // Remove existing OAuth providers that are not in the new configuration
            oldProviders.forEach(oAuthSetting -> {
                log.debug("Removing OAuth provider setting: {}", oAuthSetting.getName());
                toDelete.add(oAuthSetting.getName());
                movedResources.getAndIncrement(); // Increment the counter for each removed provider
            });
        }
        // Runs over both the YAML providers and the rebuilt stored ones before any write, so one
        // invalid provider aborts the whole migration with an IllegalArgumentException.
        validateProviders(toAddOrUpdate);

        updateOAuthSettingsInAccess(movedResources, newGeneralPair, toAddOrUpdate, toDelete);
    }

    /**
     * General settings are upserted first, then all providers in one upsertOAuthSettings call,
     * then deletions one name at a time, so a name present in both lists ends up removed. The
     * general upsert adds one count on top of parseGeneral's per-field counts: changing
     * enableIntegration and defaultNpm together counts 3.
     */
    private void updateOAuthSettingsInAccess(AtomicInteger movedResources, Pair<Boolean, OAuthGeneralSettings> newGeneralPair,
                                             List<OAuthSetting> toAddOrUpdate, List<String> toDelete) {
        // Update the general OAuth settings if needed
        if (Boolean.TRUE.equals(newGeneralPair.getLeft())) {
            accessService.upsertOAuthGeneralSetting(newGeneralPair.getRight());
            movedResources.getAndIncrement();
            log.debug("Updated OAuth general settings: {}", newGeneralPair.getRight());
        } else {
            log.debug("No update needed for OAuth general settings.");
        }
        if (!toAddOrUpdate.isEmpty()) {
            // Update the OAuth provider settings
            accessService.upsertOAuthSettings(toAddOrUpdate);
        }

        if (!toDelete.isEmpty()) {
            // Remove the old OAuth provider settings that are no longer needed
            toDelete.forEach(accessService::removeOAuthSetting);
        }
    }

    private void parseProviderConfigs(Map<Object, Object> providerConfig, List<String> toDelete, String providerName,
                                      AtomicInteger movedResources, List<OAuthSetting> oldProviders, boolean finalAutoCreateUsers,
                                      boolean finalAllowAccessToProfile, List<OAuthSetting> toAddOrUpdate) {
        // The name is queued and counted even when no provider with that name is stored.
        if (providerConfig == null || providerConfig.isEmpty()) {
            toDelete.add(providerName);
            movedResources.incrementAndGet(); // Count the empty provider config as a change
        } else {
            // Parse the provider configuration
            OAuthSetting oAuthSetting = parseOAuthSettings(providerName, providerConfig, oldProviders,
                    finalAutoCreateUsers, finalAllowAccessToProfile, movedResources);
            log.debug("Moved OAuth provider setting: {}", providerName);
            // Add or update the OAuth setting in the list
            toAddOrUpdate.add(oAuthSetting);
            // Adds one for the provider on top of one per copied field from parseOAuthSettings, so
            // a new provider given providerType, id and secret counts 4.
            movedResources.getAndIncrement(); // Increment the counter for each provider moved
        }
    }

    /**
     * Throws on the first failing provider in list order. A provider merged from storage keeps its
     * stored providerType when the YAML omits it, so the blank check fails only when neither
     * source supplies one. The github match ignores case, and the domain field is what the message
     * calls the organization.
     */
    private void validateProviders(List<OAuthSetting> toAddOrUpdate) {
        toAddOrUpdate.forEach(oAuthSetting -> {
            if (aolService.isAol() && oAuthSetting.isUseDefaultProxy()) {
                throw new IllegalArgumentException("Proxy is not available in Saas for provider: " + oAuthSetting.getName());
            }
            if (StringUtils.isBlank(oAuthSetting.getProviderType())) {
                throw new IllegalArgumentException("Provider type cannot be empty for provider: " + oAuthSetting.getName());
            }
            if (StringUtils.equalsIgnoreCase(oAuthSetting.getProviderType(), OAuthProvidersTypeEnum.github.name())
                    && StringUtils.isBlank(oAuthSetting.getDomain())) {
                throw new IllegalArgumentException("Organization cannot be empty for github provider: " + oAuthSetting.getName());
            }
        });
    }

    /**
     * The value goes through toString and then Boolean.parseBoolean, so only text equal to true
     * (ignoring case) gives true; the string "yes" gives false.
     */
    private boolean getAllowAccessToProfile(Map<Object, Object> oAuthSettings, List<OAuthSetting> existingOAuthProviderSettings) {
        if (oAuthSettings != null && oAuthSettings.containsKey("allowUserToAccessProfile")) {
            return Boolean.parseBoolean(oAuthSettings.get("allowUserToAccessProfile").toString());
        } else {
            return !existingOAuthProviderSettings.isEmpty() &&
                    existingOAuthProviderSettings.getFirst().isAllowUserToAccessProfile();
        }
    }

    /**
     * Same rule as getAllowAccessToProfile, applied to persistUsers, which maps to each provider's
     * autoUserCreation flag.
     */
    private boolean getAutoCreateUsers(Map<Object, Object> oAuthSettings,
                                       List<OAuthSetting> existingOAuthProviderSettings) {
        if (oAuthSettings != null && oAuthSettings.containsKey("persistUsers")) {
            return Boolean.parseBoolean(oAuthSettings.get("persistUsers").toString());
        } else {
            return !existingOAuthProviderSettings.isEmpty() &&
                    existingOAuthProviderSettings.getFirst().isAutoUserCreation();
        }
    }

    /**
     * A stored provider with the same name is the starting point, so fields the YAML omits keep
     * their stored values. A new provider starts from an empty builder holding only the name and
     * the two flags, and then each enum constant copies its own key if that key is present.
     */
    private OAuthSetting parseOAuthSettings(String providerName, Map<Object, Object> providerConfig,
                                            List<OAuthSetting> existingOAuthProviderSettings,
                                            boolean finalAutoCreateUsers, boolean finalAllowAccessToProfile, AtomicInteger movedResources) {
        OAuthSetting.OAuthSettingBuilder builder = OAuthSetting.builder();
        builder.name(providerName);

        // Try to find an existing OAuth setting for this provider
        List<OAuthSetting> existingSettings = existingOAuthProviderSettings.stream()
                .filter(oAuthSetting -> oAuthSetting.getName().equals(providerName))
                .toList();
        // If several stored providers share the name, the first one is used.
        if (!existingSettings.isEmpty()) {
            OAuthSetting existingSetting = existingOAuthProviderSettings.stream()
                    .filter(oAuthSetting -> oAuthSetting.getName().equals(providerName))
                    .findFirst()
                    .orElseThrow();
            log.debug("Found existing OAuth provider setting: {}", providerName);
            // Start with existing values, override only those present in new config
            builder = existingSetting.toBuilder();
            // These comparisons only decide what is logged; the flags end up at the final values
            // either way.
            if (existingSetting.isAutoUserCreation() != finalAutoCreateUsers) {
                builder.autoUserCreation(finalAutoCreateUsers);

                logFieldUpdate(providerName, "persistUsers", finalAutoCreateUsers);
            }
            if (existingSetting.isAllowUserToAccessProfile() != finalAllowAccessToProfile) {
                builder.allowUserToAccessProfile(finalAllowAccessToProfile);

                logFieldUpdate(providerName, "allowUserToAccessProfile", finalAllowAccessToProfile);
            }
        } else {
            // Start with defaults for new provider
            builder.autoUserCreation(finalAutoCreateUsers);
            builder.allowUserToAccessProfile(finalAllowAccessToProfile);
        }

        // Merge in values from new config
        for (OAuthProviderConfigEnum oAuthProviderConfigEnum : OAuthProviderConfigEnum.values()) {
            // Constants run in declaration order, and each removes its key from providerConfig
            // when it copies it, so after the loop the map holds only keys no constant knows, and
            // those are not copied. For {enabled: true, domain: x, foo: 1}, two fields are copied
            // and counted, and foo stays in the map.
            boolean populated = oAuthProviderConfigEnum.populate(builder, providerConfig);
            if (populated) {
                logFieldUpdate(providerName, oAuthProviderConfigEnum.getKey(),
                        providerConfig.get(oAuthProviderConfigEnum.getKey()));
                movedResources.getAndIncrement();
            }
        }
        return builder.build();
    }

    /**
     * Returns whether anything changed, paired with the stored general settings overlaid with the
     * changed values. A YAML value equal to the stored one is neither counted nor marked.
     * enableIntegration true over a stored disabled state counts 1 and marks an update.
     */
    private Pair<Boolean, OAuthGeneralSettings> parseGeneral(
            Map<Object, Object> oAuthSettings, OAuthGeneralSettings oldGeneral, AtomicInteger movedResources) {
        boolean needsUpdate = false;
        OAuthGeneralSettings.OAuthGeneralSettingsBuilder builder = oldGeneral.toBuilder();
        if (oAuthSettings != null && oAuthSettings.containsKey("enableIntegration")) {
            boolean enableIntegration = Boolean.parseBoolean(oAuthSettings.get("enableIntegration").toString());
            if (oldGeneral.isEnable() != enableIntegration) {
                builder.enable(enableIntegration);
                needsUpdate = true;

                movedResources.getAndIncrement(); // Increment the counter for the general settings update

                log.debug("OAuth general settings need update: enableIntegration changed to {}", enableIntegration);
            }
        }
        if (oAuthSettings != null && oAuthSettings.containsKey("defaultNpm")) {
            String defaultNpm = oAuthSettings.get("defaultNpm").toString();
            // defaultNpm is kept in the defaultSetting field. A stored null never equals the YAML
            // text, so it always counts as a change.
            if (!defaultNpm.equals(oldGeneral.getDefaultSetting())) {
                builder.defaultSetting(defaultNpm);
                needsUpdate = true;

                movedResources.getAndIncrement(); // Increment the counter for the general settings update

                log.debug("OAuth general settings need update: defaultNpm changed to {}", defaultNpm);
            }
        }
        return Pair.of(needsUpdate, builder.build());
    }

    private void logFieldUpdate(String providerName, String fieldName, Object newValue) {
        log.debug("OAuth provider setting '{}' {}: {}", providerName, fieldName, newValue);
    }

    /**
     * Each constant ties one YAML provider key to one builder setter plus a conversion. Boolean
     * keys go through getParseBooleanFunc and text keys through String.valueOf.
     */
    @Getter
    enum OAuthProviderConfigEnum {
        ENABLED("enabled") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::enabled, PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        PROVIDER_TYPE("providerType") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::providerType, String::valueOf, configMap);
            }
        },
        /**
         * The YAML key is secret, and its value is passed through CryptoHelper.encryptIfNeeded
         * with the current ArtifactoryHome before it reaches clientSecret.
         */
        CLIENT_SECRET("secret") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::clientSecret, (s) -> CryptoHelper.encryptIfNeeded(ArtifactoryHome.get(), String.valueOf(s)), configMap);
            }
        },
        /**
         * The YAML key id fills clientId.
         */
        CLIENT_ID("id") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::clientId, String::valueOf, configMap);
            }
        },
        API_URL("apiUrl") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::apiUrl, String::valueOf, configMap);
            }
        },
        AUTH_URL("authUrl") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::authUrl, String::valueOf, configMap);
            }
        },
        TOKEN_URL("tokenUrl") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::tokenUrl, String::valueOf, configMap);
            }
        },
        BASIC_URL("basicUrl") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::basicUrl, String::valueOf, configMap);
            }
        },
        /**
         * validateProviders requires this for github providers.
         */
        DOMAIN("domain") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::domain, String::valueOf, configMap);
            }
        },
        PKCE("pkce") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::pkce, PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        /**
         * validateProviders rejects true here when aolService.isAol() is true.
         */
        USE_DEFAULT_PROXY("useDefaultProxy") {
            @Override
            boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::useDefaultProxy, PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        };

        /**
         * Used both to look the value up and, through the Lombok getter, to log it.
         */
        private final String key;

        OAuthProviderConfigEnum(String key) {
            this.key = key;
        }

        /**
         * Returns true only when the key was present, and that result is what the caller counts.
         */
        abstract boolean populate(OAuthSetting.OAuthSettingBuilder builder, Map<Object, Object> configMap);
    }
}
