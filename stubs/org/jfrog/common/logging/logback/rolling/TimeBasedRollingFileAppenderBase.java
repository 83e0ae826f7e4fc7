// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.logging.logback.rolling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

/**
 * A rolling file appender whose rollover can run on a thread of its own, so that the logging
 * thread that triggers it does not wait for the old file to be renamed or compressed. The system
 * property named by the subclass switches that on ("true").
 */
public abstract class TimeBasedRollingFileAppenderBase extends RollingFileAppender<ILoggingEvent> {

    private final boolean rolloverThreadEnabled;
    private ExecutorService rolloverExecutor;

    protected TimeBasedRollingFileAppenderBase(String rolloverThreadEnabledProperty) {
        this.rolloverThreadEnabled = Boolean.parseBoolean(System.getProperty(rolloverThreadEnabledProperty));
    }

    @Override
    public void rollover() {
        if (rolloverThreadEnabled) {
            synchronized (this) {
                if (rolloverExecutor == null) {
                    rolloverExecutor = Executors.newSingleThreadExecutor(runnable -> {
                        Thread thread = new Thread(runnable, "log-rollover-" + getName());
                        thread.setDaemon(true);
                        return thread;
                    });
                }
            }
            rolloverExecutor.execute(this::internalRollover);
        } else {
            internalRollover();
        }
    }

    /**
     * Rolls the active file over.
     */
    protected void internalRollover() {
        super.rollover();
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (rolloverExecutor != null) {
                rolloverExecutor.shutdown();
                rolloverExecutor = null;
            }
        }
        super.stop();
    }
}
