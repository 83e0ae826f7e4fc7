package org.talleto.security.access.migration.populator;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.SearchPattern;
import org.talleto.security.access.AccessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.talleto.security.access.migration.populator.PatchYamlUtils.getParseBooleanFunc;
import static org.talleto.security.access.migration.populator.PatchYamlUtils.populateValueFromMap;

/**
 * Prototype scope gives each lookup a new handler, so ldapSettings starts empty and earlier runs
 * are not upserted again.
 */
@Component
@Scope("prototype")
@Slf4j
class LdapSettingsMigrationHandler implements PatchYamlAccessConfigMigrationHandler {
    /**
     * Collects LDAP settings created or updated during migrate for a single upsert. Deleted
     * settings are never added.
     */
    private final List<LdapSetting> ldapSettings = Lists.newArrayList();
    private final AccessService accessService;

    @Autowired
    LdapSettingsMigrationHandler(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        int movedResources = 0;

        // Without a "security" key nothing is read or changed, and the result is 0.
        if (yamlConfigMap.containsKey("security")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> security = (Map<Object, Object>) yamlConfigMap.get("security");

            movedResources = migrateLdapSettings(security);

            // Removal-only input leaves the list empty, so no upsert happens. The removals have
            // already been applied.
            if (!ldapSettings.isEmpty() && movedResources > 0) {
                accessService.upsertLdapSettings(ldapSettings);
            }
        }

        return movedResources;
    }

    /**
     * Populate the ldapSetting field with the values from the ldapSetting field in the yaml configuration,
     * also removes the ldapSettings field from the security object after adding it to the ldapSetting field
     *
     * @param security - the security object from the artifactory.config.yaml file
     * @return the number of LDAP settings moved
     */
    private int migrateLdapSettings(Map<Object, Object> security) {
        // An empty "ldapSettings" map deletes every stored LDAP setting. Otherwise each entry is
        // deleted, created or updated. If anything throws, the key stays in the security map.
        int movedResources = 0;

        if (security.containsKey("ldapSettings")) {
            List<LdapSetting> existingLdapSettings = accessService.getLdapSettings();
            @SuppressWarnings("unchecked")
            Map<Object, Object> ldapSettingsMap = (Map<Object, Object>) security.get("ldapSettings");

            if (isAttemptToDeleteNonExistingConfig(ldapSettingsMap, existingLdapSettings.isEmpty())) {
                // Asking to delete all settings when none are stored is rejected instead of being
                // ignored.
                throw new IllegalArgumentException("Attempted to delete:ldapSettings but it does not exist");
            }

            // If ldapSettingsMap is empty, handle removal of ldap settings
            if (ldapSettingsMap.isEmpty()) {
                // The key is removed before the removals run, so it is gone even if a removal call
                // throws.
                security.remove("ldapSettings");

                // Get the keys of the existing ldap settings
                Set<String> ldapSettingKeys = existingLdapSettings.stream()
                        .map(LdapSetting::getKey)
                        .collect(Collectors.toSet());

                // Iterate over the existing ldap settings and remove them
                // even though there is nothing to remove in the yaml configuration should still increment the moved resources
                for (String ldapSettingKey : ldapSettingKeys) {
                    // Each stored key counts once. For example, two stored settings return 2.
                    accessService.removeLdapSetting(ldapSettingKey);
                    movedResources++;
                }

                return movedResources;
            }

            // Migrate each inner ldap settings
            for (Map.Entry<Object, Object> entry : ldapSettingsMap.entrySet()) {
                // Keys must be strings and values must be maps, or the casts throw
                // ClassCastException.
                String settingKey = (String) entry.getKey();

                // Settings are matched by key only, and the first match wins.
                Optional<LdapSetting> optionalLdapSetting = existingLdapSettings.stream()
                        .filter(ldapSetting -> ldapSetting.getKey().equals(settingKey))
                        .findFirst();

                @SuppressWarnings("unchecked")
                Map<Object, Object> innerLdapSettingsMap = (Map<Object, Object>) entry.getValue();
                movedResources += migrateLdapSetting(innerLdapSettingsMap, settingKey, optionalLdapSetting);
            }

            // The key is removed only after all entries succeed.
            security.remove("ldapSettings");
        }

        return movedResources;
    }

    /**
     * Populate the ldapSetting field with the values from the ldapSetting field in the yaml configuration,
     * also removes the search field from the inner map after adding it to the ldapSetting field
     *
     * @param innerLdapSettingsMap - the map containing the inner LDAP settings from the yaml configuration
     * @param settingKey           - the key of the LDAP setting
     * @return the number of LDAP settings migrated
     */
    private int migrateLdapSetting(Map<Object, Object> innerLdapSettingsMap, String settingKey,
                                   Optional<LdapSetting> optionalLdapSetting) {
        // An empty inner map deletes that one setting and counts 1. Deleting a key that is not
        // stored throws.
        int movedResources = 0;

        // Check if attempt to delete non-existing config
        if (isAttemptToDeleteNonExistingConfig(innerLdapSettingsMap, optionalLdapSetting.isEmpty())) {
            throw new IllegalArgumentException("Attempted to delete:" + settingKey + " but it does not exist");
        }

        if (innerLdapSettingsMap.isEmpty()) {
            accessService.removeLdapSetting(settingKey);
            movedResources++;
            return movedResources;
        }

        // A new setting starts from only its key. Fields absent from the yaml keep the LdapSetting
        // defaults.
        LdapSetting ldapSetting = new LdapSetting();
        ldapSetting.setKey(settingKey);

        if (optionalLdapSetting.isPresent()) {
            // A copy is made so the existing ldapSetting object is not modified
            ldapSetting = new LdapSetting(optionalLdapSetting.get());
        }

        // Each recognised top-level key that gets populated adds 1. "search" is handled separately
        // below, and unknown keys are ignored.
        for (LdapSettingsEnum ldapSettingsEnum : LdapSettingsEnum.values()) {
            boolean populated = ldapSettingsEnum.populate(ldapSetting, innerLdapSettingsMap);
            if (populated) {
                movedResources++;
            }
        }

        // Search fields add to the same count. For example, {enabled: true, search: {searchBase:
        // x, searchFilter: y}} counts 3.
        movedResources += migrateSearchSetting(innerLdapSettingsMap, ldapSetting);

        // The setting is queued even when nothing was populated.
        ldapSettings.add(ldapSetting);
        return movedResources;
    }

    /**
     * Populate the searchPattern field with the values from the searchPattern field in the yaml configuration,
     * also removes the searchPattern field from the inner map after adding it to the searchPattern field
     *
     * @param innerLdapSettingsMap - the map containing the inner LDAP settings from the yaml configuration
     * @param ldapSetting          - the LDAP setting object
     * @return the number of LDAP settings moved in the migration process
     */
    private int migrateSearchSetting(Map<Object, Object> innerLdapSettingsMap, LdapSetting ldapSetting) {
        // A missing "search" key leaves the current search pattern unchanged and counts 0.
        int movedResources = 0;

        if (!innerLdapSettingsMap.containsKey("search")) {
            return movedResources;
        }

        @SuppressWarnings("unchecked")
        Map<Object, Object> searchMap = (Map<Object, Object>) innerLdapSettingsMap.get("search");
        SearchPattern search = ldapSetting.getSearch();

        // An empty search map replaces the pattern with a fresh SearchPattern, clearing every
        // search field. This counts 1 even if no pattern existed.
        if (searchMap.isEmpty()) {
            ldapSetting.setSearch(new SearchPattern());
            // "search" is removed from the yaml's own nested map, not from a copy.
            innerLdapSettingsMap.remove("search");
            movedResources++;
            return movedResources;
        }

        // When ldapSetting already has a search pattern, that object is updated in place. Only
        // fields present in the yaml change.
        SearchPattern searchPattern = search != null ? search : new SearchPattern();
        for (LdapSearchEnum ldapSearchEnum : LdapSearchEnum.values()) {
            boolean populated = ldapSearchEnum.populate(searchPattern, searchMap);
            if (populated) {
                movedResources++;
            }
        }

        ldapSetting.setSearch(searchPattern);

        innerLdapSettingsMap.remove("search");
        return movedResources;
    }

    /**
     * Each constant maps one top-level yaml key to one LdapSetting setter and its value
     * conversion.
     */
    enum LdapSettingsEnum {
        ALLOW_USER_TO_ACCESS_PROFILE("allowUserToAccessProfile") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setAllowUserToAccessProfile, getParseBooleanFunc(), configMap);
            }
        },
        EMAIL_ATTR("emailAttribute") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setEmailAttribute, String::valueOf, configMap);
            }
        },
        POISONING_PROTECTION("ldapPoisoningProtection") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setLdapPoisoningProtection, getParseBooleanFunc(), configMap);
            }
        },
        URL("ldapUrl") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setLdapUrl, String::valueOf, configMap);
            }
        },
        USER_DN_PATTERN("userDnPattern") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setUserDnPattern, String::valueOf, configMap);
            }
        },
        AUTO_CREATE_USER("autoCreateUser") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setAutoCreateUser, getParseBooleanFunc(), configMap);
            }
        },
        PAGING_SUPPORT_ENABLED("pagingSupportEnabled") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setPagingSupportEnabled, getParseBooleanFunc(), configMap);
            }
        },
        ENABLED("enabled") {
            @Override
            boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), ldapSetting::setEnabled, getParseBooleanFunc(), configMap);
            }
        };

        private final String key;

        /**
         * Populates the ldapSetting object with the value from the configMap.
         *
         * @param ldapSetting The LdapSetting object to populate.
         * @param configMap   The configuration map containing the value to populate.
         * @return true if the value was successfully populated, false otherwise.
         */
        abstract boolean populate(LdapSetting ldapSetting, Map<Object, Object> configMap);

        LdapSettingsEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Each constant maps one key under "search" to a SearchPattern setter.
     */
    enum LdapSearchEnum {
        MANAGER_DN("managerDn") {
            @Override
            boolean populate(SearchPattern searchPattern, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), searchPattern::setManagerDn, String::valueOf, configMap);
            }
        },

        /**
         * The password is passed on as the string form of the yaml value.
         */
        MANAGER_PASSWORD("managerPassword") {
            @Override
            boolean populate(SearchPattern searchPattern, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), searchPattern::setManagerPassword, String::valueOf, configMap);
            }
        },
        SEARCH_BASE("searchBase") {
            @Override
            boolean populate(SearchPattern searchPattern, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), searchPattern::setSearchBase, String::valueOf, configMap);
            }
        },
        SEARCH_FILTER("searchFilter") {
            @Override
            boolean populate(SearchPattern searchPattern, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), searchPattern::setSearchFilter, String::valueOf, configMap);
            }
        },
        SEARCH_SUB_TREE("searchSubTree") {
            @Override
            boolean populate(SearchPattern searchPattern, Map<Object, Object> configMap) {
                return populateValueFromMap(getKey(), searchPattern::setSearchSubTree, getParseBooleanFunc(), configMap);
            }
        };

        private final String key;

        /**
         * Populates the searchPattern object with the values from the configMap.
         *
         * @param searchPattern The searchPattern object to populate.
         * @param configMap     The configuration map containing the values to populate the searchPattern object with.
         * @return true if the value was successfully populated, false otherwise.
         */
        abstract boolean populate(SearchPattern searchPattern, Map<Object, Object> configMap);

        LdapSearchEnum(String key) {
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
