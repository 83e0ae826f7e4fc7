/*
 * Read side of connector monitoring: connector names, a live metric for one name, and metrics for
 * the connectors treated as active.
 */
package org.talleto.probes.tomcat;

import java.util.Optional;
import java.util.Set;

public interface ConnectorsMonitor {

    /**
     * Spring expression that enables the JMX-based monitor only when the property resolves to the
     * exact text true.
     */
    String CONNECTORS_MONITOR_ENABLED_EXPRESSION = "'${artifactory.connectors.monitor.enabled}' == 'true'";

    Set<String> getConnectorNames();

    Optional<ConnectorMetric> getConnectorMetric(String connectorName);

    Set<ConnectorMetric> getActiveConnectorsMetrics();

}
