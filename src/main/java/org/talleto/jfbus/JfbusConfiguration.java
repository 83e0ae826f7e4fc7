/*
 * Builds the client chain for the event bus broker, and exists only when the working-mode property
 * is set to something other than its default OFF. The constructor fixes the broker base URL once.
 * Each bean then builds on the one before: a pooled HTTP client with token and tracing
 * interceptors backs a RestClient, the RestClient backs the broker client, and the broker client
 * backs the eventing facade that the rest of the application receives. Every request through this
 * chain passes through both interceptors.
 */
package org.talleto.jfbus;

import com.google.common.base.Strings;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.http.AccessTokenSupplier;
import org.talleto.http.ArtifactoryTracerHeaderInjector;
import org.talleto.http.AuthorizationHeaderInterceptor;
import org.talleto.http.TracingHttpRequestInterceptor;
import org.talleto.opentracing.ArtifactoryTracer;
import org.talleto.security.access.AccessService;
import org.talleto.spring.ConditionalOnExpression;
import org.talleto.tenant.ArtifactoryDefaultTenantContextProvider;
import org.jfrog.client5.http.HttpBuilder;
import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.impl.jfbus.JfbusEventingFacade;
import org.jfrog.eventing.jfbus.client.JfbusBrokerClient;
import org.jfrog.eventing.jfbus.client.JfbusBrokerRestClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

@Slf4j
@Configuration
@ConditionalOnExpression("'${artifactory.jfbus.working.mode:OFF}' != 'OFF'")
public class JfbusConfiguration {

    private static final String JFBUS_SERVICE_PATH = "/jfbus/";
    private static final String INTERNAL_JFBUS_SCOPE = "internal:event-stream:x";
    private static final String JFBUS_AUDIENCE = "jfbus@*";

    private final String brokerUrl;
    private final ArtifactoryDefaultTenantContextProvider artifactoryDefaultTenantContextProvider;
    private final AccessService accessService;

    JfbusConfiguration(AccessService accessService,
            CentralConfigService configService,
            @Value("${artifactory.jfbus.broker.url:}") String brokerUrl) {
        // An explicit broker URL property wins. When it is empty or absent, the router URL from
        // system configuration gets the service path appended, so a router URL R becomes R +
        // "/jfbus/". A null router URL makes the constructor throw a NullPointerException with the
        // message "routerUrl is required".
        this.brokerUrl = !Strings.isNullOrEmpty(brokerUrl)
                ? brokerUrl
                : Objects.requireNonNull(configService
                .getSystemConfiguration()
                .getRouterUrl(), "routerUrl is required") + JFBUS_SERVICE_PATH;
        this.accessService = accessService;
        // The facade bean shares this tenant context provider; it is built here from the access
        // service rather than injected.
        this.artifactoryDefaultTenantContextProvider = new ArtifactoryDefaultTenantContextProvider(accessService);
        log.info("JFBus broker URL set to {}", this.brokerUrl);
    }

    @Bean
    public EventingFacade jfbusEventingClient(JfbusBrokerClient jfbusBrokerClient) {
        return new JfbusEventingFacade(jfbusBrokerClient, artifactoryDefaultTenantContextProvider);
    }

    @Bean
    public JfbusBrokerClient jfbusBrokerClient(RestClient jfbusRestClient) {
        return new JfbusBrokerRestClient(jfbusRestClient);
    }

    @Bean
    public RestClient jfbusRestClient(
            @Value("${artifactory.jfbus.access.token.expiration.time.millis:7200}") long accessTokenExpirationMillis,
            @Value("${artifactory.jfbus.broker.max.http.connections:100}") int maxHttpConnections,
            @Value("${artifactory.jfbus.broker.max.per.route:20}") int maxPerRoute) {

        // Tokens are requested for the broker audience with the internal event-stream scope. The
        // supplier receives a method reference, so no access client is obtained while this bean is
        // being built.
        AccessTokenSupplier accessTokenSupplier = new AccessTokenSupplier(accessService::getAccessClient,
                accessTokenExpirationMillis, JFBUS_AUDIENCE, INTERNAL_JFBUS_SCOPE);
        HttpRequestInterceptor authorizationHeaderInterceptor = new AuthorizationHeaderInterceptor(accessTokenSupplier);

        // The tracer is looked up in the application context when the bean is created, instead of
        // being a parameter of this method.
        ArtifactoryTracer artifactoryTracer = ContextHelper.get().beanForType(ArtifactoryTracer.class);
        HttpRequestInterceptor tracingHttpRequestInterceptor = new TracingHttpRequestInterceptor(
                new ArtifactoryTracerHeaderInjector(artifactoryTracer)
        );

        // Both interceptors run on each request, in the order added: authorization first, then
        // tracing. By default the pool allows 100 connections in total and 20 per route.
        CloseableHttpClient httpClient5 = new HttpBuilder()
                .maxTotalConnections(maxHttpConnections)
                .maxConnectionsPerRoute(maxPerRoute)
                .addRequestInterceptor(authorizationHeaderInterceptor)
                .addRequestInterceptor(tracingHttpRequestInterceptor)
                .build();

        return RestClient.builder()
                .baseUrl(brokerUrl)
                .requestFactory(new HttpComponentsClientHttpRequestFactory(httpClient5))
                .build();
    }
}
