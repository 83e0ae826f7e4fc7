/*
 * When the metrics enabled property is true, supplies Micrometer wiring for Jersey server
 * requests. A default tags provider is created unless another JerseyTagsProvider bean exists. If
 * the HTTP-server property is also true, a customizer registers an event listener that records
 * requests under the shared metric name using that provider. A meter filter caps the distinct
 * 'uri' tag values on that metric and denies meters beyond the limit.
 */
package org.talleto.metrics.framework.spring;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jersey.server.AnnotationFinder;
import io.micrometer.core.instrument.binder.jersey.server.DefaultJerseyTagsProvider;
import io.micrometer.core.instrument.binder.jersey.server.JerseyTagsProvider;
import io.micrometer.core.instrument.binder.jersey.server.MetricsApplicationEventListener;
import io.micrometer.core.instrument.config.MeterFilter;

import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnMissingBean;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.spring.customizers.ResourceConfigCustomizer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@Slf4j
@ConditionalOnProperty(
        value = "artifactory.metrics.enabled",
        havingValue = "true"
)
public class JerseyServerMetricsConfiguration {

    /**
     * Shared by the listener and the tag-limiting filter, so both act on the same meter.
     */
    static final String METRIC_NAME = "http.server.requests";

    @Bean
    @ConditionalOnMissingBean(JerseyTagsProvider.class)
    public DefaultJerseyTagsProvider jerseyTagsProvider() {
        return new DefaultJerseyTagsProvider();
    }

    @Bean
    @ConditionalOnProperty(
            value = "artifactory.metrics.http-server.enabled",
            havingValue = "true"
    )
    public ResourceConfigCustomizer jerseyServerMetricsResourceConfigCustomizer(MeterRegistry meterRegistry,
                                                                                JerseyTagsProvider tagsProvider) {
        // The true argument turns on automatic timing of every request, not only annotated
        // resources.
        return config -> config.register(new MetricsApplicationEventListener(meterRegistry, tagsProvider, METRIC_NAME,
                true, AnnotationFinder.DEFAULT));
    }

    @Bean
    @Order(0)
    public MeterFilter jerseyMetricsUriTagFilter(@Value("${management.metrics.web.server.max-uri-tags:200}") int maxUriTags) {
        log.info(
                "Spring will limit the 'uri' tag for the {} metric to {} values.",
                METRIC_NAME, maxUriTags);
        // Once maxUriTags distinct uri values are seen (200 unless the property is set), meters
        // with further new values are denied instead of being created.
        return MeterFilter.maximumAllowableTags(METRIC_NAME, "uri", maxUriTags, MeterFilter.deny());
    }
}
