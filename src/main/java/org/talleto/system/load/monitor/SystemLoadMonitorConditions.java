package org.talleto.system.load.monitor;

import lombok.experimental.UtilityClass;

/**
 * Centralized spring conditions for system load monitoring related components.
 */
@UtilityClass
public class SystemLoadMonitorConditions {

    /**
     * Spring expression that determines if the system load monitoring feature is enabled.
     * Requires special feature flag (artifactory.connectors.monitor.enabled) and system load monitoring
     * feature flag (artifactory.system.load.monitor.enabled).
     */
    static final String SYSTEM_LOAD_MONITOR_ENABLED_EXPRESSION =
            "'${artifactory.connectors.monitor.enabled}' == 'true' " +
            "and '${artifactory.system.load.monitor.enabled}' == 'true'";

    /**
     * Spring expression that determines if the system load monitoring feature is disabled.
     * This is the exact complement of {@link SystemLoadMonitorConditions#SYSTEM_LOAD_MONITOR_ENABLED_EXPRESSION}
     * and should be mirrored if the enabled expression changes.
     */
    static final String SYSTEM_LOAD_MONITOR_DISABLED_EXPRESSION =
            "!('${artifactory.connectors.monitor.enabled}' == 'true' " +
            "and '${artifactory.system.load.monitor.enabled}' == 'true')";

    /**
     * Spring expression that determines if the outage self-diagnostic probe is enabled.
     * Requires all parent system load monitoring flags AND the explicit probe flag,
     * which must be opted into.
     */
    static final String OUTAGE_SELF_PROBE_ENABLED_EXPRESSION =
            "'${artifactory.connectors.monitor.enabled}' == 'true' " +
            "and '${artifactory.system.load.monitor.enabled}' == 'true' " +
            "and '${artifactory.system.load.outage.probe.enabled:false}' == 'true'";

    /**
     * Complement of {@link #OUTAGE_SELF_PROBE_ENABLED_EXPRESSION}. Any change to the
     * enabled expression must be mirrored here.
     */
    static final String OUTAGE_SELF_PROBE_DISABLED_EXPRESSION =
            "'${artifactory.connectors.monitor.enabled}' == 'true' " +
            "and '${artifactory.system.load.monitor.enabled}' == 'true' " +
            "and '${artifactory.system.load.outage.probe.enabled:false}' != 'true'";
}
