package org.talleto.util;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.home.ArtifactoryHome;

/**
 * Finds the ports the web server listens on: from the servlet container's connector MBeans when it
 * runs in this JVM, else from the system settings ({@code artifactory.port},
 * {@code artifactory.tomcat.httpsConnector.port}, {@code artifactory.tomcat.maintenanceConnector.port}).
 */
@Slf4j
public final class TomcatListeningDetector {

    private static final int UNKNOWN_PORT = -1;
    private static final int DEFAULT_MAINTENANCE_PORT = 8091;

    private TomcatListeningDetector() {
    }

    /**
     * The port of the main plain-HTTP connector, or -1 when there is none.
     */
    public static int detectMainListeningPort() {
        int maintenancePort = getMaintenancePort();
        for (Connector connector : findConnectors()) {
            if (!connector.secure() && connector.port() != maintenancePort) {
                return connector.port();
            }
        }
        return configuredPort("artifactory.port").orElse(UNKNOWN_PORT);
    }

    /**
     * The port of an HTTPS connector, if there is one.
     */
    public static Optional<Integer> detectHttpsListeningPort() {
        for (Connector connector : findConnectors()) {
            if (connector.secure()) {
                return Optional.of(connector.port());
            }
        }
        return configuredPort("artifactory.tomcat.httpsConnector.port");
    }

    /**
     * The name of the main connector's thread pool as the container names it, e.g. "http-nio-8081".
     */
    public static String detectMainListeningEndpoint() {
        int port = detectMainListeningPort();
        for (Connector connector : findConnectors()) {
            if (connector.port() == port && connector.name() != null) {
                return connector.name();
            }
        }
        return "http-nio-" + port;
    }

    /**
     * The port of the internal (maintenance) connector that health checks and metrics use.
     */
    public static int getMaintenancePort() {
        return configuredPort("artifactory.tomcat.maintenanceConnector.port").orElse(DEFAULT_MAINTENANCE_PORT);
    }

    private static Optional<Integer> configuredPort(String key) {
        if (!ArtifactoryHome.isBound()) {
            return Optional.empty();
        }
        try {
            return ArtifactoryHome.get().getSysConfig().get(key).map(String::trim).map(Integer::parseInt);
        } catch (RuntimeException e) {
            log.debug("Invalid port setting '{}': {}", key, e.getMessage());
            return Optional.empty();
        }
    }

    private static List<Connector> findConnectors() {
        List<Connector> connectors = new ArrayList<>();
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            for (ObjectName name : server.queryNames(new ObjectName("*:type=Connector,*"), null)) {
                Object port = server.getAttribute(name, "port");
                Object secure = server.getAttribute(name, "secure");
                Object protocolName = safeAttribute(server, name, "protocolHandlerClassName");
                if (port instanceof Integer portNumber && portNumber > 0) {
                    String prefix = protocolName != null && protocolName.toString().contains("Nio2") ? "http-nio2-"
                            : "http-nio-";
                    connectors.add(new Connector(portNumber, Boolean.TRUE.equals(secure), prefix + portNumber));
                }
            }
        } catch (Exception e) {
            log.debug("Could not read the web server connectors: {}", e.getMessage());
        }
        return connectors;
    }

    private static Object safeAttribute(MBeanServer server, ObjectName name, String attribute) {
        try {
            return server.getAttribute(name, attribute);
        } catch (Exception e) {
            return null;
        }
    }

    private record Connector(int port, boolean secure, String name) {
    }
}
