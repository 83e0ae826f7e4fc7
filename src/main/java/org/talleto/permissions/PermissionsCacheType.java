package org.talleto.permissions;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;

/**
 * Where permission checks are answered from ("artifactory.permissions.cache.type"): the legacy
 * in-program cache, the sign-in server (access), or both (shadow: legacy answers, access is
 * compared in the background).
 */
public enum PermissionsCacheType {
    LEGACY,
    ACCESS,
    SHADOW;

    /**
     * @return the type of that name (case-insensitive); ACCESS for a blank name
     * @throws IllegalArgumentException for an unknown name
     */
    public static PermissionsCacheType fromName(String name) {
        if (StringUtils.isBlank(name)) {
            return ACCESS;
        }
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * @return whether the configured type answers from the legacy cache (legacy or shadow)
     */
    public static boolean isLegacyCacheEnabled() {
        PermissionsCacheType type = fromName(ConstantValues.permissionsCacheType.getString());
        return type == LEGACY || type == SHADOW;
    }
}
