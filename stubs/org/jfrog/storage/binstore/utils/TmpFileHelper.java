// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Names for temporary files.
 */
public final class TmpFileHelper {

    private TmpFileHelper() {
    }

    /**
     * A path under the directory that no file holds yet: prefix, then the unique part (a random one when
     * null), then the suffix (none when null). The directory is created when missing; the file is not.
     */
    public static File createTempFile(File directory, String prefix, String uniquePart, String suffix)
            throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create temp directory " + directory.getAbsolutePath());
        }
        String safePrefix = prefix == null ? "" : prefix;
        String safeSuffix = suffix == null ? "" : suffix;
        File file = new File(directory, safePrefix + (uniquePart != null ? uniquePart : UUID.randomUUID()) + safeSuffix);
        while (uniquePart == null && file.exists()) {
            file = new File(directory, safePrefix + UUID.randomUUID() + safeSuffix);
        }
        return file;
    }
}
