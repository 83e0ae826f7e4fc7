/*
 * Active whenever the system load monitor expression is false. This service drops every listener,
 * only logs a warning when asked to monitor, and always reports SystemLoadState.HEALTHY.
 */
package org.talleto.system.load.monitor;

import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.talleto.system.load.event.SystemLoadState;
import org.talleto.system.load.listener.SystemLoadEventListener;
import org.springframework.stereotype.Service;

/**
 * No-op implementation of {@link InternalSystemLoadMonitorService}
 * for when the system load monitoring feature is disabled.
 */
@Service
@Slf4j
@ConditionalOnExpression(SystemLoadMonitorConditions.SYSTEM_LOAD_MONITOR_DISABLED_EXPRESSION)
public class SystemLoadMonitorServiceDisabled implements InternalSystemLoadMonitorService, SystemLoadProvider {

    public SystemLoadMonitorServiceDisabled() {
        log.info("System load monitoring is disabled. No events will be triggered for listeners, " +
                "and the system load state will always be reported as healthy");
    }

    /**
     * Listeners are discarded, so none ever receives an event while this bean is in use.
     */
    public void registerListener(SystemLoadEventListener listener) {
        // No-op: System load monitoring is disabled
    }

    public void monitorSystemLoad() {
        log.warn("Call to monitorSystemLoad() when System Load Monitor is disabled");
    }

    @Override
    public SystemLoadState getSystemLoadState() {
        // A constant answer, so any caller deciding by load state always sees a healthy system.
        return SystemLoadState.HEALTHY;
    }
}
