/*
 * Decides whether a header map carries the pass-through header with a true-like value. A null or
 * empty map counts as absent, and the class exists only for this static check.
 */
package org.talleto.curation;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

final public class CurationPassThroughUtils {

    private CurationPassThroughUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static boolean isPassThroughHeaderPresent(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }

        // Header names are matched ignoring case, and only the first matching entry's value is
        // used.
        String value = headers.entrySet().stream()
                .filter(e -> "X-Artifactory-Pass-Through".equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);

        return StringUtils.isNotBlank(value) && BooleanUtils.toBoolean(value);
    }
}
