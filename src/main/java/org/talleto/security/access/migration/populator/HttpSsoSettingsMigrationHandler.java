/*
 * Moves the security.httpSsoSettings section of a patch YAML map into the HTTP SSO settings held
 * by AccessService. migrate first resets the httpSsoSetting field. migrateHttpSsoSettings then
 * merges the section's keys over the stored settings, or over defaults, through HttpSSoConfigEnum.
 * Finally, migrate upserts the result when anything moved. An empty section deletes by storing a
 * default-built HttpSsoSetting, and it is rejected when nothing non-default is stored. The handled
 * section is removed from the caller's map.
 */
package org.talleto.security.access.migration.populator;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talleto.security.access.AccessService;
import org.jfrog.access.client.model.HttpSsoSetting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, since httpSsoSetting carries state from
 * migrateHttpSsoSettings to the upsert.
 */
@Slf4j
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
class HttpSsoSettingsMigrationHandler implements PatchYamlAccessConfigMigrationHandler {

    private HttpSsoSetting httpSsoSetting;
    private final AccessService accessService;

    @Autowired
    HttpSsoSettingsMigrationHandler(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        // Resetting here stops a result from an earlier call on the same instance from being
        // upserted again.
        this.httpSsoSetting = HttpSsoSetting.builder().build();
        int movedResources = 0;
        if (yamlConfigMap.containsKey("security")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> security =
                    (Map<Object, Object>) yamlConfigMap.get("security");
            movedResources = migrateHttpSsoSettings(security);
        }
        // Because of this count check, the default assigned at the start of migrate is never
        // written by itself.
        if (httpSsoSetting != null && movedResources > 0) {
            accessService.upsertHttpSsoSettings(httpSsoSetting);
        }
        return movedResources;
    }

    /**
     * Returns 0 without an httpSsoSettings key and 1 for a deletion. Otherwise it returns the
     * number of HttpSSoConfigEnum constants whose populate reported true.
     */
    private int migrateHttpSsoSettings(Map<Object, Object> security) {
        int movedResources = 0;
        if (security.containsKey("httpSsoSettings")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> httpSsoSettingsMap = (Map<Object, Object>) security.get("httpSsoSettings");
            Optional<HttpSsoSetting> ssoSettingOptional = accessService.getHttpSsoSettings();
            // An empty section is a delete request. It fails when Access has no SSO settings or
            // only default-equal ones.
            if (isAttemptToDeleteNonExistingConfig(httpSsoSettingsMap, isEmptyOrDefault(ssoSettingOptional))) {
                throw new IllegalArgumentException("Attempted to delete: httpSsoSettings but it does not exist");
            }
            // Example: httpSsoSettings: {} over customised stored settings counts 1, and migrate
            // then upserts a default-built HttpSsoSetting.
            if (httpSsoSettingsMap.isEmpty()) {
                security.remove("httpSsoSettings");
                movedResources++;
                httpSsoSetting = HttpSsoSetting.builder().build();
                return movedResources;
            }

            // The stored settings, or a default when Access has none, become the merge base so
            // that fields no constant sets keep their values. The field is overwritten with the
            // built result below.
            httpSsoSetting = ssoSettingOptional.orElseGet(() -> HttpSsoSetting.builder().build());
            HttpSsoSetting.HttpSsoSettingBuilder builder = httpSsoSetting.toBuilder();

            for (HttpSSoConfigEnum httpSSoConfigEnum : HttpSSoConfigEnum.values()) {
                boolean populated = httpSSoConfigEnum.populate(builder, httpSsoSettingsMap);
                if (populated) {
                    movedResources++;
                }
            }
            httpSsoSetting = builder.build();
            // Removed even when nothing was populated, so the caller's map no longer holds the
            // section.
            security.remove("httpSsoSettings");
        }
        return movedResources;
    }

    /**
     * A stored value equal to a fresh default counts as absent, so deleting twice in a row throws.
     */
    private static boolean isEmptyOrDefault(Optional<HttpSsoSetting> ssoSettingOptional) {
        return ssoSettingOptional.isEmpty() ||
                ssoSettingOptional.get().equals(HttpSsoSetting.builder().build());
    }

    private boolean isAttemptToDeleteNonExistingConfig(Map<Object, Object> httpSsoSettingsMap, boolean configDoesNotExist) {
        return httpSsoSettingsMap.isEmpty() && configDoesNotExist;
    }

    /**
     * Binds each supported httpSsoSettings YAML key to an HttpSsoSetting builder setter and a
     * converter, delegating the lookup to PatchYamlUtils.populateValueFromMap.
     */
    enum HttpSSoConfigEnum {
        HTTP_SSO_PROXIED("httpSsoProxied") {
            @Override
            boolean populate(HttpSsoSetting.HttpSsoSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::httpSsoProxied, PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        REMOTE_USER_REQUEST_VARIABLE("remoteUserRequestVariable") {
            @Override
            boolean populate(HttpSsoSetting.HttpSsoSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(), builder::remoteUserRequestVariable, String::valueOf, configMap);
            }
        },
        ALLOW_USER_TO_ACCESS_PROFILE("allowUserToAccessProfile") {
            @Override
            boolean populate(HttpSsoSetting.HttpSsoSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::allowUserToAccessProfile,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        },
        NO_AUTO_CREATION("noAutoUserCreation") {
            @Override
            boolean populate(HttpSsoSetting.HttpSsoSettingBuilder builder, Map<Object, Object> configMap) {
                // Inverted: noAutoUserCreation: true sets autoCreateUser to false.
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::autoCreateUser,
                        PatchYamlUtils.getParseBooleanFunc().andThen(noAutoUserCreation -> !noAutoUserCreation), configMap);
            }
        },
        SYNC_LDAP_GROUPS("syncLdapGroups") {
            @Override
            boolean populate(HttpSsoSetting.HttpSsoSettingBuilder builder, Map<Object, Object> configMap) {
                return PatchYamlUtils.populateValueFromMap(getKey(),
                        builder::syncLdapGroups,
                        PatchYamlUtils.getParseBooleanFunc(), configMap);
            }
        };

        /**
         * YAML key under httpSsoSettings that this constant reads.
         */
        private final String key;

        HttpSSoConfigEnum(String key) {
            this.key = key;
        }

        abstract boolean populate(HttpSsoSetting.HttpSsoSettingBuilder builder, Map<Object, Object> configMap);

        public String getKey() {
            return key;
        }
    }
}
