/*
 * Builds two Prometheus meter registries backed by separate collector registries: a primary one
 * for general and third-party meters, and a named one for application metrics. The clock,
 * Prometheus config and default collector registry fall back to library defaults unless other
 * beans exist. Every meter filter bean, including the common application tag, is applied to both
 * registries in bean order. Only the primary registry receives meter binders and joins the global
 * Metrics composite, and the writer reads both collector registries.
 */
package org.talleto.metrics.framework.spring;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;

import org.talleto.spring.ConditionalOnMissingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class OpenMetricsBeansConfig {

    @Bean
    @ConditionalOnMissingBean(Clock.class)
    public Clock micrometerClock() {
        return Clock.SYSTEM;
    }

    @Bean
    @ConditionalOnMissingBean(PrometheusConfig.class)
    public PrometheusConfig prometheusConfig() {
        return PrometheusConfig.DEFAULT;
    }

    @Bean
    @ConditionalOnMissingBean(CollectorRegistry.class)
    public CollectorRegistry collectorRegistry() {
        // The true flag enables auto-describe, so metric names of collectors lacking a describe
        // method are taken from collect() at registration.
        return new CollectorRegistry(true);
    }

    @Bean(name = "appMetricsCollectorRegistry")
    public CollectorRegistry appMetricsCollectorRegistry() {
        return new CollectorRegistry(true);
    }

    @Bean
    @Primary
    public PrometheusMeterRegistry prometheusMeterRegistry(
            PrometheusConfig prometheusConfig,
            CollectorRegistry collectorRegistry,
            Clock clock,
            ObjectProvider<MeterFilter> meterFilters,
            ObjectProvider<MeterBinder> meterBinders) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(prometheusConfig, collectorRegistry, clock, null);
        // Filters are added before any binder registers meters, because Micrometer applies a
        // filter only to meters created after it.
        meterFilters.orderedStream().forEach(registry.config()::meterFilter);
        meterBinders.orderedStream().forEach(binder -> binder.bindTo(registry));
        // Joining the global composite lets code using static Metrics calls record into this
        // registry.
        Metrics.addRegistry(registry);
        return registry;
    }

    @Bean(name = "applicationMeterRegistry")
    public PrometheusMeterRegistry applicationMeterRegistry(
            PrometheusConfig prometheusConfig,
            @Qualifier("appMetricsCollectorRegistry") CollectorRegistry collectorRegistry,
            Clock clock,
            ObjectProvider<MeterFilter> meterFilters) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(prometheusConfig, collectorRegistry, clock, null);
        // Gets the same filters but no binders, so binder meters appear only in the primary
        // registry.
        meterFilters.orderedStream().forEach(registry.config()::meterFilter);
        return registry;
    }

    @Bean
    public MeterFilter commonTagsFilter() {
        return MeterFilter.commonTags(Tags.of("application", "Artifactory"));
    }

    //Combined Artifactory and 3rd party metrics
    @Bean
    public SpringOpenMetricsWriter springOpenMetricsWriter(
            CollectorRegistry collectorRegistry,
            @Qualifier("appMetricsCollectorRegistry") CollectorRegistry appMetricsCollectorRegistry) {
        return new SpringOpenMetricsWriter(collectorRegistry, appMetricsCollectorRegistry);
    }
}
