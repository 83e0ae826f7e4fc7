// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.util;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What to read of a log file: from which byte (the size seen at the last read, 0 for the end of
 * the file), at most how many kilobytes, and extra patterns of values to mask.
 */
@Getter
@AllArgsConstructor
public class LiveLogsParams {
    private final long lastPointer;
    private final File logFile;
    private final int readBlockSizeKB;
    private final List<String> additionalSensitiveRegex;
}
