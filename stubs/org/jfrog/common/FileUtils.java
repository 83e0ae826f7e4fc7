// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common;

import java.util.Locale;

/**
 * File helpers.
 */
public final class FileUtils {

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

    private FileUtils() {
    }

    /**
     * A size for people to read, with two decimals in the largest fitting unit (1024 based), e.g.
     * 1536 gives "1.50 KB" and 100 gives "100 bytes".
     */
    public static String bytesToDisplaySize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", size, UNITS[unit]);
    }
}
