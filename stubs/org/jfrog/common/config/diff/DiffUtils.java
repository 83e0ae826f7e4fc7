// Stand-in for the outside config diff library: the members this program calls.
package org.jfrog.common.config.diff;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Helpers over configuration diffs.
 */
public final class DiffUtils {

    private static final String PATH_DELIMITER = "»";

    private DiffUtils() {
    }

    /**
     * Indexes diffs by every level of their path. A diff named "proxies»p1»host" is listed under
     * "proxies", "proxies»p1" and "proxies»p1»host".
     *
     * @param diffs        the diffs
     * @param pathFunction gives the '»'-joined path of a diff
     * @return path to the diffs at or below it, in the order the paths were met
     */
    public static <D> Map<String, Set<D>> hierarchicalPaths(Collection<D> diffs, Function<D, String> pathFunction) {
        Map<String, Set<D>> result = new LinkedHashMap<>();
        for (D diff : diffs) {
            String path = pathFunction.apply(diff);
            if (path == null || path.isEmpty()) {
                continue;
            }
            int from = 0;
            while (true) {
                int idx = path.indexOf(PATH_DELIMITER, from);
                String prefix = idx < 0 ? path : path.substring(0, idx);
                result.computeIfAbsent(prefix, k -> new LinkedHashSet<>()).add(diff);
                if (idx < 0) {
                    break;
                }
                from = idx + PATH_DELIMITER.length();
            }
        }
        return result;
    }
}
