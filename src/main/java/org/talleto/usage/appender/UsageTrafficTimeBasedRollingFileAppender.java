/*
 * Rolling file appender for usage traffic logs; its rolling behaviour comes from the base class,
 * which is given the property key that switches the rollover thread.
 */
package org.talleto.usage.appender;

import org.jfrog.common.logging.logback.rolling.TimeBasedRollingFileAppenderBase;

public class UsageTrafficTimeBasedRollingFileAppender extends TimeBasedRollingFileAppenderBase {

    private static final String ROLLOVER_THREAD_ENABLED_PROPERTY = "artifactory.usage.rollover.thread.enabled";

    public UsageTrafficTimeBasedRollingFileAppender() {
        super(ROLLOVER_THREAD_ENABLED_PROPERTY);
    }
}
