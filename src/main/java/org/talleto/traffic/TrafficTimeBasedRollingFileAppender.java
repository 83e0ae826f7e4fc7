/*
 * Rolling file appender for traffic logs that gives the base class its rollover-thread property
 * name and rolls the active file only when it has a name and a non-zero length, so no empty files
 * are rolled.
 */
package org.talleto.traffic;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.logging.logback.rolling.TimeBasedRollingFileAppenderBase;

@Slf4j
public class TrafficTimeBasedRollingFileAppender extends TimeBasedRollingFileAppenderBase {

    /**
     * Property name handed to the base constructor, which decides how it is used.
     */
    private static final String ROLLOVER_THREAD_ENABLED_PROPERTY = "artifactory.traffic.rollover.thread.enabled";

    public TrafficTimeBasedRollingFileAppender() {
        super(ROLLOVER_THREAD_ENABLED_PROPERTY);
    }

    @Override
    protected void internalRollover() {
        String activeFile = getFile();
        // Roll over only when there is an active file and it is not empty
        if (!StringUtils.isBlank(activeFile) && new File(activeFile).length() != 0) {
            super.internalRollover();
        } else {
            // File.length() also returns 0 for a file that does not exist, so a missing active
            // file is skipped here as well.
            log.debug("Skipping rollover for appender {}, active file {} is empty", getName(), activeFile);
        }
    }

}
