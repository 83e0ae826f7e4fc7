package org.talleto.security.access.migration.populator;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.security.access.AccessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.talleto.security.access.migration.populator.PatchYamlUtils.getParseBooleanFunc;
import static org.talleto.security.access.migration.populator.PatchYamlUtils.populateValueFromMap;

/**
 * Prototype scope gives each lookup a new handler, so ldapGroupSettings starts empty. Reusing one
 * instance would send earlier settings again in later upserts.
 */
@Component
@Scope("prototype")
@Slf4j
class LdapGroupSettingsMigrationHandler implements PatchYamlAccessConfigMigrationHandler {
    /**
     * Collects every created or updated group setting during migrate so they can all be sent in a
     * single upsert. Deletions are never added here.
     */
    private final List<LdapGroupSetting> ldapGroupSettings = Lists.newArrayList();
    private final AccessService accessService;

    @Autowired
    LdapGroupSettingsMigrationHandler(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        int movedResources = 0;

        // Without a "security" key nothing is read or changed, and the result is 0.
        if (yamlConfigMap.containsKey("security")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> security = (Map<Object, Object>) yamlConfigMap.get("security");

            movedResources = populateLdapGroupSettings(security);

            // Both conditions are needed. A removal-only run leaves the list empty and skips the
            // upsert. An entry whose keys are all unrecognised is listed but adds 0 to the count.
            if (!ldapGroupSettings.isEmpty() && movedResources > 0) {
                accessService.upsertLdapGroupSettings(ldapGroupSettings);
            }
        }

        return movedResources;
    }

    /**
     * Populate the ldapGroupSettings field with the values from the ldapGroupSettings field in the yaml configuration,
     * also removes the ldapGroupSettings field from the security object after adding it to the ldapGroupSettings field
     *
     * @param security - the security object from the artifactory.config.yaml file
     * @return the number of LDAP settings moved
     */
    private int populateLdapGroupSettings(Map<Object, Object> security) {
        // An empty "ldapGroupSettings" map deletes every stored group setting. Otherwise each
        // named entry is deleted, created or updated. If anything throws, the key stays in the
        // security map.
        int movedResources = 0;

        // Check if ldapGroupSettings exists in security
        if (security.containsKey("ldapGroupSettings")) {
            // Get the existing ldapGroupSettings from the database
            List<LdapGroupSetting> existingLdapGroupSettings = accessService.getLdapGroupSettings();

            // Get the ldapGroupSettings from the yaml configuration
            @SuppressWarnings("unchecked")
            Map<Object, Object> ldapGroupSettingsMap = (Map<Object, Object>) security.get("ldapGroupSettings");

            // Check if attempt to delete non existing config
            if (isAttemptToDeleteNonExistingConfig(ldapGroupSettingsMap,
                    existingLdapGroupSettings.isEmpty())) {
                // An empty map normally means "delete all", but with nothing stored it is treated
                // as an error rather than a no-op.
                throw new IllegalArgumentException("Attempted to delete: ldapGroupSettings but it does not exist");
            }

            // If ldapGroupSettings is empty in the yaml configuration, handle removal of ldapGroupSettings
            if (ldapGroupSettingsMap.isEmpty()) {
                // The key is removed before the deletions run, so it is gone from the security map
                // even if a removal call fails.
                security.remove("ldapGroupSettings");

                // Get the keys of the existing ldapGroupSettings in the database
                Set<String> ldapGroupSettingKeys = existingLdapGroupSettings.stream()
                        .map(LdapGroupSetting::getName)
                        .collect(Collectors.toSet());

                // Iterate over the existing ldapGroupSettings in the database and remove them,
                // even though there is nothing to remove in the yaml configuration should still increment the moved resources
                for (String ldapGroupSettingKey : ldapGroupSettingKeys) {
                    // Each stored name is counted once. For example, three stored settings return
                    // 3, even though the yaml listed none of them.
                    accessService.removeLdapGroupOnly(ldapGroupSettingKey);
                    movedResources++;
                }

                return movedResources;
            }

            for (Map.Entry<Object, Object> entry : ldapGroupSettingsMap.entrySet()) {
                // Keys must be strings and values must be maps, or the casts throw
                // ClassCastException. A null value fails later when the code checks whether the
                // map is empty.
                String settingKey = (String) entry.getKey();

                // Settings are matched by name only, and the first match wins.
                Optional<LdapGroupSetting> optionalLdapGroupSetting = existingLdapGroupSettings.stream()
                        .filter(setting -> setting.getName().equals(settingKey))
                        .findFirst();

                @SuppressWarnings("unchecked")
                Map<Object, Object> innerLdapGroupSettingsMap = (Map<Object, Object>) entry.getValue();
                movedResources += migrateLdapGroupSetting(innerLdapGroupSettingsMap, settingKey, optionalLdapGroupSetting);
            }

            // The key is removed only after every entry has been handled without throwing.
            security.remove("ldapGroupSettings");
        }

        return movedResources;
    }


    /**
     * Populate the ldapGroupSetting field with the values from the ldapGroupSetting field in the yaml configuration
     *
     * @param innerGroupSettingsMap - the map containing the inner LDAP Group settings from the yaml configuration
     * @param settingKey            - the key of the LDAP Group setting
     * @return the number of LDAP Group migrated
     */
    private int migrateLdapGroupSetting(Map<Object, Object> innerGroupSettingsMap, String settingKey,
                                        Optional<LdapGroupSetting> optionalLdapGroupSetting) {
        // An empty inner map deletes that one setting and counts 1. Deleting a name that is not
        // stored throws.
        int movedResources = 0;

        // Check if attempt to delete non-existing config
        if (isAttemptToDeleteNonExistingConfig(innerGroupSettingsMap, optionalLdapGroupSetting.isEmpty())) {
            throw new IllegalArgumentException("Attempted to delete:" + settingKey + " but it does not exist");
        }

        if (innerGroupSettingsMap.isEmpty()) {
            // Deleted settings are not added to ldapGroupSettings, so the upsert never brings them
            // back.
            accessService.removeLdapGroupOnly(settingKey);
            movedResources++;
            return movedResources;
        }

        // A new setting starts from only its name. Fields absent from the yaml keep the
        // LdapGroupSetting defaults.
        LdapGroupSetting ldapGroupSetting = new LdapGroupSetting();
        ldapGroupSetting.setName(settingKey);

        if (optionalLdapGroupSetting.isPresent()) {
            // The instance taken from the stored list is updated directly. No copy is made here.
            ldapGroupSetting = optionalLdapGroupSetting.get();
        }

        // Each recognised key that gets populated adds 1, and other keys are ignored. For example,
        // {enabledLdap: true, filter: x, foo: 1} counts 2.
        for (LdapGroupSettingsEnum ldapGroupSettingsEnum : LdapGroupSettingsEnum.values()) {
            boolean populated = ldapGroupSettingsEnum.populate(ldapGroupSetting, innerGroupSettingsMap);
            if (populated) {
                movedResources++;
            }
        }

        // The setting is queued even when no field was populated.
        ldapGroupSettings.add(ldapGroupSetting);
        return movedResources;
    }

    /**
     * Each constant maps one yaml key to one LdapGroupSetting setter and its value conversion.
     */
    enum LdapGroupSettingsEnum {
        DESC_ATTR("descriptionAttribute") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setDescriptionAttribute, String::valueOf, configMap);
            }
        },
        ENABLED_LDAP("enabledLdap") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setEnabledLdap, String::valueOf, configMap);
            }
        },
        GROUP_BASE_DN("groupBaseDn") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setGroupBaseDn, String::valueOf, configMap);
            }
        },
        GROUP_MEMBER_ATTR("groupMemberAttribute") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setGroupMemberAttribute, String::valueOf, configMap);
            }
        },
        GROUP_NAME_ATTR("groupNameAttribute") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setGroupNameAttribute, String::valueOf, configMap);
            }
        },
        STRATEGY("strategy") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                // The value is cast to String and must match a constant name exactly. Otherwise
                // ClassCastException or IllegalArgumentException aborts the migration.
                return populateValueFromMap(getKey(), ldapGroupSetting::setStrategy,
                        str -> LdapGroupPopulatorStrategies.valueOf((String) str), configMap);
            }
        },
        SUB_TREE("subTree") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setSubTree, getParseBooleanFunc(), configMap);
            }
        },
        FORCE_ATTR_SEARCH("forceAttributeSearch") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setForceAttributeSearch, getParseBooleanFunc(), configMap);
            }
        },
        FILTER("filter") {
            @Override
            boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapGroupSetting::setFilter, String::valueOf, configMap);
            }
        };

        private final String key;

        /**
         * Populates the ldapGroupSetting object with the specified value from the configMap.
         *
         * @param ldapGroupSetting The LDAP group setting object to populate.
         * @param configMap        The configuration map containing the value to populate.
         * @return true if the value was successfully populated, false otherwise.
         */
        abstract boolean populate(LdapGroupSetting ldapGroupSetting, Map<Object, Object> configMap);

        LdapGroupSettingsEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * This is true only for an empty yaml map when nothing is stored to delete.
     */
    private boolean isAttemptToDeleteNonExistingConfig(Map<Object, Object> ldapSettingsMap,
                                                       boolean configDoesNotExist) {
        return ldapSettingsMap.isEmpty() && configDoesNotExist;
    }
}
