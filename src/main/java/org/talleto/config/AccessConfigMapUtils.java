package org.talleto.config;

import java.util.HashMap;
import java.util.Map;

import org.talleto.descriptor.security.EncryptionPolicy;

/**
 * Builds patches of the access server configuration: nested maps under "security", merged into
 * the given map (values already there for other keys are kept).
 * <pre>
 * security:
 *   authentication:
 *     basicAuthEnabled: true|false
 *     anonAccessEnabled: true|false
 *   passwordSettings:
 *     encryptionPolicy: (policy name)
 *   userLockPolicy:
 *     loginAttempts: n   (0 turns locking off)
 * </pre>
 */
public final class AccessConfigMapUtils {

    private static final String SECURITY = "security";
    private static final String AUTHENTICATION = "authentication";

    private AccessConfigMapUtils() {
    }

    public static void addBasicAuthenticationEnabled(boolean enabled, Map<String, Object> accessMap) {
        section(section(accessMap, SECURITY), AUTHENTICATION).put("basicAuthEnabled", enabled);
    }

    public static void addAnonAccessEnabled(boolean enabled, Map<String, Object> accessMap) {
        section(section(accessMap, SECURITY), AUTHENTICATION).put("anonAccessEnabled", enabled);
    }

    public static void addPasswordEncryptionPolicy(EncryptionPolicy encryptionPolicy, Map<String, Object> accessMap) {
        section(section(accessMap, SECURITY), "passwordSettings").put("encryptionPolicy", encryptionPolicy.name());
    }

    public static void addLoginAttempts(int loginAttempts, Map<String, Object> accessMap) {
        section(section(accessMap, SECURITY), "userLockPolicy").put("loginAttempts", loginAttempts);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String name) {
        Object existing = parent.get(name);
        if (existing instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        Map<String, Object> created = new HashMap<>();
        parent.put(name, created);
        return created;
    }
}
