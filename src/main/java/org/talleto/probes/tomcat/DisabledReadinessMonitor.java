/*
 * Readiness monitor used whenever the server readiness expression is false; it always reports
 * ready and logs the mode property once at startup.
 */
package org.talleto.probes.tomcat;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnExpression(ServerReadinessMonitor.DISABLED_READINESS_MONITOR_EXPRESSION)
public class DisabledReadinessMonitor implements ServerReadinessMonitor {

    private final String property;

    /**
     * The mode value is kept only for the warning below, so the log shows which setting turned
     * monitoring off.
     */
    public DisabledReadinessMonitor(@Value("${artifactory.tomcat.monitor.mode}") String property) {
        this.property = property;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @PostConstruct
    public void postConstruct() {
        log.warn("Server readiness monitor disabled. Property value: {}", property);
    }

}
