/*
 * Moves the SAML block of a patch YAML configuration into the Access service. migrate looks for
 * security.samlSettings. migrateSamlSettings then either resets the settings, for an empty block,
 * or overlays each recognised key onto the settings Access currently holds, and strips the block
 * from the YAML map. The result waits in the samlSetting field between those two steps, so
 * migrateSamlSettings must finish before the upsert runs. Prototype scope gives each Spring lookup
 * its own instance and therefore its own samlSetting.
 */
package org.talleto.security.access.migration.populator;

import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessServiceImpl;
import org.jfrog.access.client.model.SamlSetting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@Autowired))
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Slf4j
public class SamlSettingsMigrationHandler implements PatchYamlAccessConfigMigrationHandler {
    /**
     * Set by migrateSamlSettings and read by migrate; it stays null when the YAML has no
     * samlSettings block, which keeps the upsert from running.
     */
    private SamlSetting samlSetting;

    private final AccessService accessService;

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        // The count is 0 when there is no security section, 1 for an empty block, and otherwise
        // the number of keys whose populate call returned true.
        int movedResources = 0;

        if (yamlConfigMap.containsKey("security")) {
            Map<Object, Object> security = (Map<Object, Object>) yamlConfigMap.get("security");
            movedResources = migrateSamlSettings(security);
            // Writes to Access only when something was moved; a block whose keys all return false
            // leaves movedResources at 0 and skips the upsert even though samlSetting was built.
            if (samlSetting != null && movedResources > 0) {
                accessService.upsertSamlSetting(samlSetting);
            }
        }
        return movedResources;
    }

    private int migrateSamlSettings(Map<Object, Object> security) {
        int movedResources = 0;
        if (security.containsKey("samlSettings")) {
            Map<Object, Object> samlSettingsMap = (Map<Object, Object>) security.get("samlSettings");
            // The current settings from Access are the base, so keys absent from the YAML keep
            // their existing values.
            SamlSetting samlSettings = accessService.getSamlSettings();

            // An empty block means delete; deleting is rejected with IllegalArgumentException when
            // Access has no settings or only the defaults, and the YAML map is left untouched in
            // that case.
            if (attemptToDeleteNonExistingConfig(samlSettingsMap, isEmptyOrDefault(samlSettings))) {
                throw new IllegalArgumentException("Attempted to delete: samlSettings but it does not exist");
            }

            // Deleting replaces the settings with a freshly built SamlSetting and counts as one
            // moved resource.
            if (samlSettingsMap.isEmpty()) {
                security.remove("samlSettings");
                movedResources++;
                samlSetting = SamlSetting.builder().build();
                return movedResources;
            }
            SamlSetting.SamlSettingBuilder builder = samlSettings.toBuilder();

            // Every enum constant is tried in declaration order; for example, a block holding only
            // loginUrl and syncGroups, with populate returning true for those two, gives
            // movedResources of 2.
            for (SamlConfigEnum samlConfigEnum : SamlConfigEnum.values()) {
                boolean populated = samlConfigEnum.populate(builder, samlSettingsMap);
                if (populated) {
                    movedResources++;
                }
            }
            this.samlSetting = builder.build();
            // The block is removed only after the builder is done, so the returned map no longer
            // carries it.
            security.remove("samlSettings");
        }
        return movedResources;
    }

    /**
     * Null counts as absent, and so does a value equal to AccessServiceImpl.SAML_DEFAULT_SETTINGS.
     */
    private static boolean isEmptyOrDefault(SamlSetting samlSetting) {
        return samlSetting == null || samlSetting.equals(AccessServiceImpl.SAML_DEFAULT_SETTINGS);
    }

    private static boolean attemptToDeleteNonExistingConfig(Map<Object, Object> samlSettingsMap, boolean configDoesNotExit) {
        return samlSettingsMap.isEmpty() && configDoesNotExit;
    }

    /**
     * Pairs each YAML key under samlSettings with one builder setter and a parser for its value;
     * the boolean from populateValueFromMap is what migrateSamlSettings counts. Migrating a
     * further SAML field means adding a constant here.
     */
    enum SamlConfigEnum {
        ENABLE_INTEGRATION("enableIntegration") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                // Boolean fields go through the shared parser from PatchYamlUtils, while string
                // fields use String::valueOf.
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::enableIntegration,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        LOGIN_URL("loginUrl") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::loginUrl,
                        String::valueOf, configMap);
            }
        },
        LOGOUT_URL("logoutUrl") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::logoutUrl,
                        String::valueOf, configMap);
            }
        },
        SERVICE_PROVIDER_NAME("serviceProviderName") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::serviceProviderName,
                        String::valueOf, configMap);
            }
        },
        CERTIFICATE("certificate") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::certificate,
                        String::valueOf, configMap);
            }
        },
        USE_ENCRYPTED_ASSERTION("useEncryptedAssertion") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::useEncryptedAssertion,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        SYNC_GROUPS("syncGroups") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::syncGroups,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        GROUP_ATTRIBUTE("groupAttribute") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::groupAttribute,
                        String::valueOf, configMap);
            }
        },
        EMAIL_ATTRIBUTE("emailAttribute") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::emailAttribute,
                        String::valueOf, configMap);
            }
        },
        NO_AUTO_USER_CREATION("noAutoUserCreation") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                // The YAML flag is negated before it is set: noAutoUserCreation true gives
                // autoUserCreation false, and false gives true.
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::autoUserCreation,
                        PatchYamlUtils.getParseBooleanFunc().andThen(noAutoUserCreation -> !noAutoUserCreation), configMap);
            }
        },
        ALLOW_USER_TO_ACCESS_PROFILE("allowUserToAccessProfile") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::allowUserToAccessProfile,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        AUTO_REDIRECT("autoRedirect") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::autoRedirect,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        VERIFY_AUDIENCE_RESTRICTION("verifyAudienceRestriction") {
            @Override
            boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::verifyAudienceRestriction,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        };

        /**
         * The YAML key this constant reads from the samlSettings map.
         */
        private final String key;

        SamlConfigEnum(String key) {
            this.key = key;
        }

        abstract boolean populate(SamlSetting.SamlSettingBuilder builder, Map<Object, Object> configMap);

        public String getKey() {
            return key;
        }
    }

}
