/*
 * Readiness check plus the pair of Spring expressions that choose which implementation is
 * registered.
 */
package org.talleto.probes.tomcat;

public interface ServerReadinessMonitor {
    String SERVER_READINESS_MONITOR_ENABLED_EXPRESSION = "'${artifactory.connectors.monitor.enabled}' == 'true' and ('${artifactory.tomcat.monitor.mode}' == 'monitor' or '${artifactory.tomcat.monitor.mode}' == 'active')";
    /**
     * The plain negation of the enabled expression, so exactly one of the two conditions holds for
     * any property values.
     */
    String DISABLED_READINESS_MONITOR_EXPRESSION = "!(" + ServerReadinessMonitor.SERVER_READINESS_MONITOR_ENABLED_EXPRESSION + ")";

    boolean isReady();

}
