// Stand-in for the outside HTTP-client library: the members this program calls.
package org.jfrog.client.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers on '/'-separated paths and URLs.
 */
public final class PathUtils {

    private static final String[] TAR_FAMILY_EXTENSIONS = {"tar.gz", "tar.bz2", "tar.xz", "tar.zst", "tar.lz",
            "tar.z"};

    private PathUtils() {
    }

    /**
     * The file name's extension without the dot ("a/b.tar.gz" gives "gz"), or null when it has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot <= 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
    }

    /**
     * The double extension of a compressed tar ("x.tar.gz" gives "tar.gz"), or null for any other file.
     */
    public static String getTarFamilyExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase();
        for (String extension : TAR_FAMILY_EXTENSIONS) {
            if (lower.endsWith("." + extension) && lower.length() > extension.length() + 1) {
                return name.substring(name.length() - extension.length());
            }
        }
        return null;
    }

    /**
     * The name without its last extension ("lib-1.0.jar" gives "lib-1.0").
     */
    public static String stripExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot > slash + 1 ? name.substring(0, dot) : name;
    }

    /**
     * The last element of the path ("a/b/c.jar" gives "c.jar").
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = trimTrailingSlashes(path);
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? trimmed : trimmed.substring(slash + 1);
    }

    /**
     * The path without its last element ("a/b/c" gives "a/b", "c" gives "").
     */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = trimTrailingSlashes(path);
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash);
    }

    /**
     * True for a path that names a folder: it ends with '/'.
     */
    public static boolean isDirectoryPath(String path) {
        return path != null && path.endsWith("/");
    }

    public static String trimSlashes(CharSequence path) {
        return path == null ? null : StringUtils.strip(path.toString(), "/");
    }

    public static String trimTrailingSlashes(CharSequence path) {
        return path == null ? null : StringUtils.stripEnd(path.toString(), "/");
    }

    public static String addTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        return path.endsWith("/") ? path : path + "/";
    }
}
