/*
 * Describes this node to the router for registration: the service and node ids, the main and
 * maintenance ports read from the running Tomcat when the object is created, and an optional
 * context path. build turns these into the registration record. That record holds one HTTP/1
 * endpoint on the main port carrying the public route table, a metrics endpoint on the maintenance
 * port when a setting enables it, and a readiness health check that is always on the maintenance
 * port.
 */
package org.talleto.security.access;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.util.TomcatListeningDetector;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.router.registration.Endpoint;
import org.jfrog.access.router.registration.EndpointProtocol;
import org.jfrog.access.router.registration.LocalEndpoint;
import org.jfrog.access.router.registration.RoutePath;
import org.jfrog.access.router.registration.RouterRegistrationData;

@Data
public class ArtifactoryRouterRegistrationData {
    private static final String ARTIFACTORY_HEALTH_CHECK_ENDPOINT = "/api/v1/system/readiness";
    private static final String METRICS_PATH = "/api/v1/metrics";

    private final ServiceId serviceId;
    private final String nodeId;
    private final int artPort;
    private final int artMaintenancePort;
    private final String contextPath;

    ArtifactoryRouterRegistrationData(ServiceId serviceId, String nodeId, String contextPath) {
        this.serviceId = serviceId;
        this.nodeId = nodeId;
        // Ports are detected once here, so build reports the ports seen when the object was
        // created, not any later changes.
        this.artPort = TomcatListeningDetector.detectMainListeningPort();
        this.artMaintenancePort = TomcatListeningDetector.getMaintenancePort();
        this.contextPath = contextPath;
    }

    public RouterRegistrationData build() {
        List<LocalEndpoint> endpoints = Lists.newArrayList();
        LocalEndpoint endpoint = new LocalEndpoint(artPort, EndpointProtocol.HTTP1, getRoutePaths());
        endpoints.add(endpoint);
        // Metrics routes are added only when this setting is on; the health check below uses the
        // maintenance port either way.
        if (ConstantValues.routerMetricsMaintenancePortEnabled.getBoolean()) {
            LocalEndpoint metricsEndpoint = new LocalEndpoint(artMaintenancePort, EndpointProtocol.HTTP1, getMetricsRoutePaths());
            endpoints.add(metricsEndpoint);
        }
        Endpoint healthCheckEndpoint = new Endpoint(artMaintenancePort, getArtifactoryHealthCheckEndpoint());
        return new RouterRegistrationData(serviceId, nodeId, endpoints, healthCheckEndpoint);
    }

    private String getArtifactoryHealthCheckEndpoint() {
        // contextPath is expected without a leading slash: art gives /art/api/v1/system/readiness,
        // while a null or blank value gives the bare readiness path.
        if (StringUtils.isNotBlank(contextPath)) {
            return "/" + contextPath + ARTIFACTORY_HEALTH_CHECK_ENDPOINT;
        }
        return ARTIFACTORY_HEALTH_CHECK_ENDPOINT;
    }

    /**
     * Each prefix is listed both bare and with (.*), so the exact path and everything below it
     * both match. In two-argument entries the second path lies under /artifactory, and $1 stands
     * for the text the (.*) group captured: /lifecycle/api/v2/keys/abc pairs with
     * /artifactory/api/v2/keys/abc.
     */
    private List<RoutePath> getRoutePaths() {
        return Lists.newArrayList(
            new RoutePath("/artifactory"),
            new RoutePath("/artifactory/(.*)"),
            new RoutePath("/v2/(.*)"),
            new RoutePath("/.well-known/terraform.json"),
            new RoutePath("/lifecycle/api/v2/release_bundle", "/artifactory/api/v2/release_bundle"),
            new RoutePath("/lifecycle/api/v2/release_bundle/(.*)", "/artifactory/api/v2/release_bundle/$1"),
            new RoutePath("/lifecycle/api/v2/promotion/(.*)", "/artifactory/api/v2/promotion/$1"),
            new RoutePath("/lifecycle/api/v2/keys/(.*)", "/artifactory/api/v2/keys/$1"),
            new RoutePath("/lifecycle/api/v2/audit", "/artifactory/api/v2/audit"),
            new RoutePath("/lifecycle/api/v2/audit/(.*)", "/artifactory/api/v2/audit/$1"),
            new RoutePath("/lifecycle/api/v1/evidence/(.*)", "/artifactory/api/v1/evidence/$1"),
            new RoutePath("/package-reroute", "/artifactory/api/package-reroute"),
            new RoutePath("/package-reroute/(.*)", "/artifactory/api/package-reroute/$1")
        );
    }

    /**
     * Uses the same bare-plus-wildcard pairing for the metrics path under the /artifactory prefix,
     * covering the metrics path itself and every path below it.
     */
    private List<RoutePath> getMetricsRoutePaths() {
        return Lists.newArrayList(
            new RoutePath("/artifactory" + METRICS_PATH),
            new RoutePath("/artifactory" + METRICS_PATH + "/(.*)")
        );
    }
}
