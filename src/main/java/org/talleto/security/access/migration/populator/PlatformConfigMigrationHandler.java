/*
 * Moves four security properties from a parsed YAML map into one Access configuration map:
 * basicAuthEnabled, anonAccessEnabled, userLockPolicy as a login-attempt tolerance, and
 * passwordSettings.encryptionPolicy. Each property is removed from the security section once it
 * has been read. The collected values go to Access in a single updateConfigurationModel call, made
 * only when at least one value was counted.
 */
package org.talleto.security.access.migration.populator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.config.AccessConfigMapUtils;
import org.talleto.descriptor.security.EncryptionPolicy;
import org.talleto.security.access.AccessService;
import org.talleto.util.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
class PlatformConfigMigrationHandler implements PatchYamlAccessConfigMigrationHandler {

    /**
     * Filled through AccessConfigMapUtils during migrate and sent whole at its end.
     */
    private final Map<String, Object> accessMap = new HashMap<>();
    private final AccessService accessService;

    @Autowired
    PlatformConfigMigrationHandler(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public int migrate(Map<String, Object> yamlConfigMap) {
        int movedResources = 0;
        if (yamlConfigMap.containsKey("security")) {
            // Get the security section
            Map<Object, Object> security = (Map<Object, Object>) yamlConfigMap.get("security");

            // basicAuthEnabled
            if (security.containsKey("basicAuthEnabled")) {
                // The value must already be a Boolean; a string such as false makes this cast
                // throw.
                boolean basicAuthEnabled = (boolean) security.get("basicAuthEnabled");
                // Basic authentication cannot be turned off unless an external authentication provider is enabled
                if (Boolean.FALSE.equals(basicAuthEnabled) && !SecurityUtils.isAnyExternalAuthEnabled()) {
                    // A refused false is still removed from the YAML but is not counted, so if
                    // nothing else counts, Access is not updated.
                    log.warn("Cannot turn off basic auth when no external authentication providers exist");
                } else {
                    AccessConfigMapUtils.addBasicAuthenticationEnabled(basicAuthEnabled, accessMap);
                    movedResources++;
                }
                // Remove the original property
                security.remove("basicAuthEnabled");
            }

            // anonAccessEnabled
            if (security.containsKey("anonAccessEnabled")) {
                AccessConfigMapUtils.addAnonAccessEnabled((boolean) security.get("anonAccessEnabled"), accessMap);
                movedResources++;
                // Remove the original property
                security.remove("anonAccessEnabled");
            }

            // userLockPolicy
            if (security.containsKey("userLockPolicy")) {
                Map<Object, Object> userLockPolicy = (Map<Object, Object>) security.get("userLockPolicy");
                movedResources = extractUserLockPolicy(movedResources, userLockPolicy, security);
            }

            // encryptionPolicy
            if (security.containsKey("passwordSettings")) {
                Map<Object, Object> passwordSettings = (Map<Object, Object>) security.get("passwordSettings");
                // Check if the encryptionPolicy is present
                if (passwordSettings.containsKey("encryptionPolicy")) {
                    // The name is upper-cased with Locale.ROOT before EncryptionPolicy.valueOf, so
                    // a constant name in any case is accepted, and an unknown name throws before
                    // anything is sent. The whole passwordSettings section is removed afterwards,
                    // including keys other than encryptionPolicy.
                    EncryptionPolicy encryptionPolicy = EncryptionPolicy.valueOf(passwordSettings.get("encryptionPolicy").toString().toUpperCase(Locale.ROOT));
                    AccessConfigMapUtils.addPasswordEncryptionPolicy(encryptionPolicy, accessMap);
                    movedResources++;
                }
                // Remove the original property
                security.remove("passwordSettings");
            }
        }

        // Update the access configuration model with the new values
        if (movedResources > 0) {
            accessService.updateConfigurationModel(accessMap);
        }
        return movedResources;
    }

    /**
     * Both checks can fire, and each adds one. {enabled: false, loginAttempts: 5} writes 0 twice
     * and counts 2; {enabled: true, loginAttempts: 5} writes 5 and counts 1; {loginAttempts: 0}
     * alone counts 1; {enabled: true} alone writes nothing, yet the section is still removed.
     */
    private int extractUserLockPolicy(int movedResources, Map<Object, Object> userLockPolicy, Map<Object, Object> security) {
        // The casts require enabled to be a Boolean and loginAttempts an Integer.
        if (userLockPolicy.containsKey("loginAttempts") && userLockPolicy.containsKey("enabled")) {
            // If the userLockPolicy is enabled, we set the tolerance
            AccessConfigMapUtils.addLoginAttempts((boolean) userLockPolicy.get("enabled") ? (int) userLockPolicy.get("loginAttempts") : 0, accessMap);
            movedResources++;
        }
        if ((userLockPolicy.containsKey("enabled") && !(boolean) userLockPolicy.get("enabled")) ||
                (userLockPolicy.containsKey("loginAttempts") && (int) userLockPolicy.get("loginAttempts") == 0)) {
            // If the userLockPolicy is disabled, we set the tolerance to 0
            AccessConfigMapUtils.addLoginAttempts(0, accessMap);
            movedResources++;
        }
        // userLockPolicy is now moved to accessConfig therefore remove it from security
        security.remove("userLockPolicy");
        return movedResources;
    }
}
