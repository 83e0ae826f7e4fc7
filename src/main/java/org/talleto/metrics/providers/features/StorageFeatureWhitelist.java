/*
 * Filters a storage configuration map down to four named keys plus any entry whose value is digits
 * only or true/false in any case, returning a new HashMap and leaving the input unchanged.
 */
package org.talleto.metrics.providers.features;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public final class StorageFeatureWhitelist {
    private static final Set<String> whitelist = Set.of("type", "region", "readBehavior",
            "writeBehavior");

    public static Map<String, String> whitelist(Map<String, String> originalMap) {
        Map<String, String> result = new HashMap<>();
        originalMap.forEach((key, value) -> {
            if (whitelist.contains(key) || isBooleanOrInteger(value)) {
                result.put(key, value);
            }
        });

        return result;
    }

    private static boolean isBooleanOrInteger(String value) {
        // Rejects null or empty values; because isNumeric accepts digits only, "-1" and "1.5" are
        // dropped unless their key is listed.
        return StringUtils.isNotEmpty(value)
                && (StringUtils.isNumeric(value) || "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value));
    }
}
