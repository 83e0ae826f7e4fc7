/*
 * Moves the security.crowdSettings section of a patch YAML map into the Crowd settings held by
 * AccessService. migrate locates the security map. migrateCrowdSettings then merges the section's
 * keys over the stored Crowd settings, or over defaults, through one CrowdConfigEnum constant per
 * YAML key. It parks the merged result in the crowdSetting field, and migrate upserts that result
 * afterwards. An empty section is a delete request that stores a default-built CrowdSetting, and
 * it throws when there is nothing to delete.
 */
package org.talleto.security.access.migration.populator;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talleto.security.access.AccessService;
import org.jfrog.access.client.model.CrowdSetting;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, which matters because crowdSetting carries
 * the result from migrateCrowdSettings to the upsert in migrate.
 */
@Slf4j
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
class CrowdSettingsMigrationHandler implements PatchYamlAccessConfigMigrationHandler {

    /**
     * Null on a fresh instance until a crowdSettings section has been processed.
     */
    private CrowdSetting crowdSetting;
    private final AccessService accessService;

    CrowdSettingsMigrationHandler(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        int movedResources = 0;
        // Without a top-level security key nothing is migrated and 0 is returned. A security value
        // that is not a map fails the cast with ClassCastException.
        if (yamlConfigMap.containsKey("security")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> security = (Map<Object, Object>) yamlConfigMap.get("security");
            movedResources = migrateCrowdSettings(security);
        }
        // Access is written only when at least one value moved. A section that no enum constant
        // populates therefore leaves the stored settings untouched.
        if (crowdSetting != null && movedResources > 0) {
            accessService.upsertCrowdSettings(crowdSetting);
        }
        return movedResources;
    }

    /**
     * Returns 0 when there is no crowdSettings key and 1 for a deletion. Otherwise it returns the
     * number of CrowdConfigEnum constants whose populate reported true.
     */
    private int migrateCrowdSettings(Map<Object, Object> security) {
        int movedResources = 0;
        if (security.containsKey("crowdSettings")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> crowdSettingsMap = (Map<Object, Object>) security.get("crowdSettings");
            // The stored settings are fetched first because both the delete check and the merge
            // base depend on them.
            Optional<CrowdSetting> crowdSettingOptional = accessService.getCrowdSettings();
            // An empty crowdSettings map is a delete request. It is rejected when Access holds no
            // Crowd settings, or only settings equal to a default-built CrowdSetting.
            if (attemptToDeleteNonExistingConfig(crowdSettingsMap, isEmptyOrDefault(crowdSettingOptional))) {
                throw new IllegalArgumentException("Attempted to delete: crowdSettings but it does not exist");
            }
            // Example: crowdSettings: {} with non-default stored settings removes the key and
            // counts 1. It also queues a default-built CrowdSetting, which migrate upserts in
            // place of the old settings.
            if (crowdSettingsMap.isEmpty()) {
                security.remove("crowdSettings");
                movedResources++;
                crowdSetting = CrowdSetting.builder().build();
                return movedResources;
            }

            // Merging onto the stored settings means fields that no constant sets keep their
            // current values.
            CrowdSetting.CrowdSettingBuilder builder = crowdSettingOptional
                    .orElseGet(() -> CrowdSetting.builder().build())
                    .toBuilder();

            // Each constant handles one YAML key. For example, a section with serverUrl and
            // password yields 2 when populate reports true for both.
            for (CrowdConfigEnum crowdConfigEnum : CrowdConfigEnum.values()) {
                boolean populated = crowdConfigEnum.populate(builder, crowdSettingsMap);
                if (populated) {
                    movedResources++;
                }
            }
            crowdSetting = builder.build();
            // The section is removed from the caller's map even when no constant populated
            // anything.
            security.remove("crowdSettings");
        }
        return movedResources;
    }

    /**
     * Stored settings equal to a fresh default count as absent, so a second delete after an
     * earlier one throws.
     */
    private static boolean isEmptyOrDefault(Optional<CrowdSetting> crowdSettingOptional) {
        return crowdSettingOptional.isEmpty() ||
                crowdSettingOptional.get().equals(CrowdSetting.builder().build());
    }

    private static boolean attemptToDeleteNonExistingConfig(Map<Object, Object> crowdSettingsMap, boolean configDoesNotExit) {
        return crowdSettingsMap.isEmpty() && configDoesNotExit;
    }

    /**
     * Binds each supported crowdSettings YAML key to a CrowdSetting builder setter and a value
     * converter, delegating the lookup to PatchYamlUtils.populateValueFromMap.
     */
    enum CrowdConfigEnum {
        ENABLE_INTEGRATION("enableIntegration") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::enable, PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        APPLICATION_NAME("applicationName") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::applicationName, String::valueOf, configMap);
            }
        },
        PASSWORD("password") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::password, String::valueOf, configMap);
            }
        },
        SERVER_URL("serverUrl") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::serverUrl, String::valueOf, configMap);
            }
        },
        SESSION_VALIDATION_INTERVAL("sessionValidationInterval") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                // String values are parsed as int and widened, so "60" becomes 60L; Integer values
                // are widened directly. Any other type, such as Long, fails the cast, and a string
                // outside int range throws NumberFormatException.
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::sessionValidationInterval,
                        val -> val instanceof String ? (long) Integer.parseInt((String) val) : ((Integer) val).longValue(),
                        configMap);
            }
        },
        NO_AUTO_CREATION("noAutoUserCreation") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                // The YAML flag is inverted: noAutoUserCreation: true sets autoUserCreation to
                // false.
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::autoUserCreation,
                        PatchYamlUtils.getParseBooleanFunc().andThen(noAutoUserCreation -> !noAutoUserCreation), configMap);
            }
        },
        USE_DEFAULT_PROXY("useDefaultProxy") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::useDefaultProxy,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        ALLOW_USER_TO_ACCESS_PROFILE("allowUserToAccessProfile") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::allowUserToAccessProfile,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        CUSTOM_COOKIE_TOKEN_KEY("customCookieTokenKey") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::customCookieTokenKey, String::valueOf, configMap);
            }
        },
        DIRECT_AUTHENTICATION("directAuthentication") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::directAuthentication,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        OVERRIDE_ALL_GROUPS_UPON_LOGIN("overrideAllGroupsUponLogin") {
            @Override
            boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::overrideAllGroupsUponLogin,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        };

        /**
         * YAML key under crowdSettings that this constant reads.
         */
        private final String key;

        CrowdConfigEnum(String key) {
            this.key = key;
        }

        abstract boolean populate(CrowdSetting.CrowdSettingBuilder builder, Map<Object, Object> configMap);

        public String getKey() {
            return key;
        }
    }
}
