package org.talleto.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;

/**
 * Matches paths against Ant-style patterns ("**" any number of folders, "*" any characters within
 * one name, "?" one character), case-sensitively.
 */
public final class PathMatcher {

    private static final AntPathMatcher ANT_MATCHER = new AntPathMatcher();
    private static final String ANY = "**";

    private PathMatcher() {
    }

    public static boolean matches(String pattern, String path) {
        return ANT_MATCHER.match(normalize(pattern), normalize(path));
    }

    /**
     * True when the path matches one of the include patterns (all paths when there are none) and
     * none of the exclude patterns. For a folder it is enough that an include pattern may match
     * something below it, so that the way to matching files stays open.
     */
    public static boolean matches(String path, List<String> includes, List<String> excludes, boolean isFolder) {
        String normalizedPath = normalize(path);
        if (excludes != null) {
            for (String exclude : excludes) {
                if (StringUtils.isNotBlank(exclude) && ANT_MATCHER.match(normalize(exclude), normalizedPath)) {
                    return false;
                }
            }
        }
        if (includes == null || includes.isEmpty()) {
            return true;
        }
        for (String include : includes) {
            if (StringUtils.isBlank(include)) {
                continue;
            }
            String normalizedInclude = normalize(include);
            if (ANY.equals(normalizedInclude) || ANT_MATCHER.match(normalizedInclude, normalizedPath)) {
                return true;
            }
            if (isFolder && (normalizedPath.isEmpty() || ANT_MATCHER.matchStart(normalizedInclude, normalizedPath))) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String path) {
        return StringUtils.strip(StringUtils.defaultString(path).replace('\\', '/'), "/");
    }
}
