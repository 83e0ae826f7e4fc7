/*
 * Discovers Tomcat connectors through JMX at startup, caches their limits and MBean names, and
 * builds ConnectorMetric snapshots on demand from live MBean attributes. init fixes the set of
 * active connector names and then fills the cache. getConnectorMetric reads three attributes for a
 * cached connector; when the MBean has vanished, it re-discovers all connectors under the write
 * lock and retries once. The cache map is replaced as a whole and never changed in place. The
 * MBean server proxy is resolved lazily on first use and falls back to a no-op proxy.
 */
package org.talleto.probes.tomcat;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.talleto.util.TomcatListeningDetector;
import org.springframework.stereotype.Component;

/**
 * Monitor Tomcat connectors
 */
@Slf4j
@Component
@ConditionalOnExpression(ConnectorsMonitor.CONNECTORS_MONITOR_ENABLED_EXPRESSION)
public class TomcatConnectorsMonitor implements ConnectorsMonitor {

    /**
     * The quotes are part of the value, matching the name key property that getKeyProperty returns
     * for Tomcat's MBeans and therefore the keys of the connector map.
     */
    private static final String HTTPS_JSSE_NIO_NAME = "\"https-jsse-nio-8443\"";
    /**
     * Wraps the detected endpoint in quotes so it matches the same quoted map keys.
     */
    private static final String MAIN_LISTENING_ENDPOINT_TEMPLATE = "\"%s\"";
    /**
     * Wildcard domain used when neither a Tomcat nor a Catalina server MBean is found.
     */
    private static final String MBEAN_ANY_DOMAIN = "*";

    /**
     * The string representation of the name attribute of the MBean for active Tomcat connectors.
     * <p>
     * E.g. "\"https-jsse-nio-8443\""
     */
    private Set<String> activeConnectorsNames;
    /**
     * Lombok's lazy getter runs findMBeanServer once, on the first getMBeanServer() call, so code
     * must go through the getter rather than the field.
     */
    @Getter(lazy = true)
    private final MBeanServerProxy mBeanServer = findMBeanServer();
    /**
     * Null until init runs; afterwards it always holds a map, possibly empty, because
     * findConnectors returns an empty map on failure.
     */
    private final AtomicReference<Map<String, TomcatConnector>> connectorsRef = new AtomicReference<>();
    /**
     * The write lock serializes re-discovery and makes cache lookups wait while it runs.
     */
    private final ReadWriteLock connectorsLock = new ReentrantReadWriteLock();

    @PostConstruct
    public void init() {
        // Set.copyOf drops duplicates, so a detected main endpoint equal to the
        // https-jsse-nio-8443 name appears once.
        this.activeConnectorsNames = Set.copyOf(List.of(
                getMainListeningEndpoint(),
                HTTPS_JSSE_NIO_NAME
        ));

        // Startup discovery logs failures at error level; an empty result simply leaves nothing to
        // monitor until a re-discovery succeeds.
        connectorsRef.set(findConnectors());
    }

    @Override
    public Set<String> getConnectorNames() {
        connectorsLock.readLock().lock();
        try {
            // The key set is a view of the map current at call time; a later re-discovery
            // publishes a new map, so the caller keeps seeing the older names.
            return connectorsRef.get().keySet();
        } finally {
            connectorsLock.readLock().unlock();
        }
    }

    @Override
    public Optional<ConnectorMetric> getConnectorMetric(String connectorName) {
        // A name absent from the cache gives an empty result instead of an error.
        final TomcatConnector connector = getTomcatConnector(connectorName);
        if (connector == null) {
            return Optional.empty();
        }

        try {
            // The first call here may trigger the lazy MBean server lookup.
            MBeanServerProxy server = getMBeanServer();
            var builder = ConnectorMetric.builder();

            boolean populated = findAndPopulateAttributes(server, connector, builder, connectorName);
            if (!populated) {
                return Optional.empty();
            }

            // The limits come from the connector looked up at the start, while the live counts may
            // come from a re-discovered connector.
            builder.name(connector.name());
            builder.maxConnections(connector.maxConnections());
            builder.maxThreads(connector.maxThreads());
            return Optional.of(builder.build());
        } catch (Exception e) {
            log.error("Failed to get connector metric for connector: {}", connectorName, e);
            return Optional.empty();
        }
    }

    /**
     * If the MBean disappears, re-discover connectors and retry the lookup once. If re-discovery fails,
     * keep the previous connector cache and report false so the caller can skip this poll.
     *
     * @return true when the attributes were found and populated; false when the connector metric
     * can not currently be collected.
     */
    private boolean findAndPopulateAttributes(MBeanServerProxy server, TomcatConnector connector,
                                              ConnectorMetric.ConnectorMetricBuilder builder, String connectorName)
            throws ReflectionException, AttributeNotFoundException, MBeanException {
        // Only InstanceNotFoundException is handled here; the other JMX exceptions propagate to
        // getConnectorMetric.
        try {
            findAndPopulateAttributes(server, connector, builder);
            return true;
        } catch (InstanceNotFoundException e) {
            // Returns false only when the new scan is empty while the old cache was not.
            boolean cacheUpdated = reDiscoverConnectors();
            if (!cacheUpdated) {
                log.warn("MBean for connector '{}' is missing and re-discovery found no connectors; "
                        + "keeping cached connectors and will retry on next poll", connectorName);
                return false;
            }
            // The lookup is repeated because the re-discovered entry may hold different
            // ObjectNames.
            TomcatConnector rediscoveredConnector = getTomcatConnector(connectorName);
            if (rediscoveredConnector == null) {
                log.warn("MBean for connector '{}' is missing and the connector was not found after re-discovery; "
                        + "it may have been removed", connectorName);
                return false;
            }
            try {
                // The same builder is reused, and all three setters run again, so values left by
                // the failed attempt are overwritten.
                findAndPopulateAttributes(server, rediscoveredConnector, builder);
                return true;
            } catch (InstanceNotFoundException instanceNotFoundException) {
                log.warn("MBean for connector '{}' is missing and disappeared again immediately after re-discovery; "
                        + "will retry on next poll", connectorName);
                return false;
            }
        }
    }

    @Override
    public Set<ConnectorMetric> getActiveConnectorsMetrics() {
        // Names that are not in the cache or that fail to read are dropped, so the result can hold
        // fewer entries than activeConnectorsNames, down to none.
        return activeConnectorsNames.stream()
                .map(this::getConnectorMetric)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    @VisibleForTesting
    TomcatConnector getTomcatConnector(String connectorName) {
        // The read lock is held only for the map lookup, not for any JMX calls.
        connectorsLock.readLock().lock();
        final TomcatConnector connector;
        try {
            connector = connectorsRef.get().get(connectorName);
        } finally {
            connectorsLock.readLock().unlock();
        }
        return connector;
    }

    private static void findAndPopulateAttributes(MBeanServerProxy server, TomcatConnector connector,
                                                  ConnectorMetric.ConnectorMetricBuilder builder)
            throws ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        // Each call can throw. The thread pool MBean supplies the busy-thread and connection
        // counts; the request processor supplies the request count.
        builder.currentThreadsBusy(getAttributeFromThreadPool(server, connector, "currentThreadsBusy"));
        builder.currentConnections(getAttributeFromThreadPool(server, connector, "connectionCount"));
        builder.processedCount(getAttributeFromRequestProcessor(server, connector, "requestCount"));
    }

    private static long getAttributeFromRequestProcessor(MBeanServerProxy server, TomcatConnector connector,
                                                         String attributeName) throws ReflectionException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException {
        // Attribute values pass through toLong, so any type whose toString is a whole number
        // works.
        return toLong(server.getAttribute(connector.requestProcessor(), attributeName));
    }

    private static long getAttributeFromThreadPool(MBeanServerProxy server, TomcatConnector connector,
                                                   String attributeName) throws ReflectionException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException {
        return toLong(server.getAttribute(connector.threadPool(), attributeName));
    }

    /**
     * Re-discover all Tomcat connectors.
     *
     * @return true if the connector cache is still usable, false if re-discovery found no connectors and the
     * previous cache was preserved.
     */
    @VisibleForTesting
    boolean reDiscoverConnectors() {
        // The snapshot is taken before waiting for the lock. If two threads both hit a missing
        // MBean, the second finds the reference changed once it gets the lock and skips its own
        // scan.
        Map<String, TomcatConnector> connectorsBackup = connectorsRef.get();
        connectorsLock.writeLock().lock();
        try {
            log.info("Re-discovering Tomcat connectors due to MBean unregistration");
            if (connectorsBackup != connectorsRef.get()) {
                log.info("Connectors were already re-discovered by another thread while waiting for write lock");
                return true;
            }

            // Passing false makes a failure log at warn level, since a failure here may be
            // temporary.
            Map<String, TomcatConnector> rediscoveredConnectors = findConnectors(false);
            // An empty result replaces the cache only when the cache was already empty; in that
            // case the method still reports true.
            if (rediscoveredConnectors.isEmpty() && !connectorsBackup.isEmpty()) {
                log.warn("Tomcat connectors were not found during re-discovery. Keeping previous connector cache "
                        + "with {} connectors", connectorsBackup.size());
                return false;
            }

            connectorsRef.set(rediscoveredConnectors);
            log.info("Re-discovery complete. Found {} connectors", connectorsRef.get().size());
            return true;
        } finally {
            connectorsLock.writeLock().unlock();
        }
    }

    /**
     * Return the platform MBeanServer or a no-op if failed
     *
     * @return a MBeanServer proxy or a no-op one
     */
    @VisibleForTesting
    MBeanServerProxy findMBeanServer() {
        try {
            // A null agent id asks MBeanServerFactory for every server it registered; the first is
            // used, or the platform server when the list is empty.
            List<MBeanServer> mBeanServers = MBeanServerFactory.findMBeanServer(null);
            log.info("Found {} mbean servers", mBeanServers.size());
            var server = !mBeanServers.isEmpty() ? mBeanServers.get(0) : ManagementFactory.getPlatformMBeanServer();
            // The cast passes the domain array as a single log argument instead of spreading it as
            // varargs.
            log.info("MBeanServer found. List of domains {}", (Object) server.getDomains());
            return new TomcatMBeanServer(server);
        } catch (Exception e) {
            log.warn("Failed to find MBeanServer", e);
            // Any exception during lookup yields the shared no-op proxy, so later queries see no
            // MBeans instead of failing.
            return NoopMBeanServer.NOOP_M_BEAN_SERVER;
        }
    }

    private static String getMainListeningEndpoint() {
        // Example: a detected endpoint of http-nio-8081 becomes "\"http-nio-8081\"".
        return MAIN_LISTENING_ENDPOINT_TEMPLATE.formatted(
                TomcatListeningDetector.detectMainListeningEndpoint());
    }

    @VisibleForTesting
    Map<String, TomcatConnector> findConnectors() {
        return findConnectors(true);
    }

    private Map<String, TomcatConnector> findConnectors(boolean logErrorOnFailure) {
        // Every failure collapses to an empty map: a malformed name, missing or mismatched MBeans,
        // duplicate names, or an attribute read error. Only the log level differs.
        try {
            String domain = getJmxDomain();

            // Both maps are keyed by the quoted name property, so the same connector lines up
            // across the two MBean types.
            Map<String, ObjectName> threadPoolNames = queryMBeans(domain, "ThreadPool");
            Map<String, ObjectName> requestProcessorNames = queryMBeans(domain, "GlobalRequestProcessor");

            Set<String> names = getNames(threadPoolNames, requestProcessorNames);

            log.info("Found Tomcat connectors {}", names);
            return findConnectors(names, threadPoolNames, requestProcessorNames);
        } catch (Exception e) {
            if (logErrorOnFailure) {
                log.error("Failed to find Tomcat connectors", e);
            } else {
                log.warn("Tomcat connectors were temporarily unavailable during re-discovery", e);
            }
            return Collections.emptyMap();
        }
    }

    private Map<String, ObjectName> queryMBeans(String domain, String type) throws MalformedObjectNameException {
        // Example: with domain Catalina the pattern is Catalina:type=ThreadPool,name=*.
        String pattern = domain + ":type=" + type + ",name=*";
        return getMBeanServer()
                .queryMBeans(new ObjectName(pattern), null)
                .stream()
                .map(ObjectInstance::getObjectName)
                .collect(Collectors.toMap(o -> o.getKeyProperty("name"), o -> o));
    }

    private Map<String, TomcatConnector> findConnectors(Set<String> names,
                                                        Map<String, ObjectName> threadPoolNames,
                                                        Map<String, ObjectName> requestProcessorNames) throws MBeanException,
            AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        // Collect the connectors with all attribute values in a new map, so no partial data is published
        Map<String, TomcatConnector> connectorsFound = new HashMap<>();
        // getNames guarantees both maps share these keys, so neither lookup returns null.
        for (String name : names) {
            ObjectName threadPoolName = threadPoolNames.get(name);
            ObjectName requestProcessorName = requestProcessorNames.get(name);

            // Both limits are read from the thread pool MBean. An exception for any connector
            // aborts the whole loop, so a scan yields all connectors or none.
            long maxThreads = toLong(getMBeanServer().getAttribute(threadPoolName, "maxThreads"));
            long maxConnections = toLong(getMBeanServer().getAttribute(threadPoolName, "maxConnections"));

            var connector = TomcatConnector.builder()
                    .name(name)
                    .maxThreads(maxThreads)
                    .maxConnections(maxConnections)
                    .threadPool(threadPoolName)
                    .requestProcessor(requestProcessorName)
                    .build();

            log.info("Adding Tomcat connector to monitor: {}", connector);
            connectorsFound.put(name, connector);
        }
        return connectorsFound;
    }

    private String getJmxDomain() throws MalformedObjectNameException {
        // Tomcat is checked before Catalina, and a domain counts only when its server MBean
        // matches exactly once.
        if (hasObjectName("Tomcat:type=Server")) {
            return "Tomcat";
        }
        if (hasObjectName("Catalina:type=Server")) {
            return "Catalina";
        }
        return MBEAN_ANY_DOMAIN;
    }

    private boolean hasObjectName(String name) throws MalformedObjectNameException {
        // Zero matches and more than one match both count as absent.
        return getMBeanServer().queryNames(new ObjectName(name), null).size() == 1;
    }

    private static Set<String> getNames(Map<String, ObjectName> threadPoolNames,
                                        Map<String, ObjectName> requestProcessorNames) {
        Set<String> threadPoolNamesSet = threadPoolNames.keySet();
        Set<String> requestProcessorNamesSet = requestProcessorNames.keySet();

        if (threadPoolNamesSet.isEmpty()) {
            throw new IllegalStateException("No Tomcat thread pools found");
        }
        if (requestProcessorNamesSet.isEmpty()) {
            throw new IllegalStateException("No Tomcat request processors found");
        }
        // Example: thread pools {"a","b"} and request processors {"a"} throw, so the scan returns
        // no connectors.
        if (!threadPoolNamesSet.equals(requestProcessorNamesSet)) {
            String message = String.format(
                    "Difference between thread pools and request processors lists. Thread pools: %s. Request processors: %s",
                    threadPoolNamesSet, requestProcessorNamesSet
            );
            throw new IllegalStateException(message);
        }
        // Equal to the request processor key set at this point, so either set could be returned.
        return threadPoolNamesSet;
    }

    private static long toLong(Object value) {
        // Throws NumberFormatException for non-integer text such as 12.5, and NullPointerException
        // for a null value.
        return Long.parseLong(value.toString());
    }

}
