// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.system.logs;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A chunk of a log file: its text (sensitive values masked), when the file was last modified, and
 * the file's size, which is where the next read continues.
 */
@Getter
@AllArgsConstructor
public class SystemLogDataModel {
    private final Date lastUpdateModified;
    private final Date lastUpdateLabel;
    private final String logContent;
    private final long fileSize;
}
