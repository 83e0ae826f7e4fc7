/*
 * Exposes Logback logging-event metrics as a bean when the metrics enabled property is true,
 * unless a LogbackMetrics bean already exists; as a MeterBinder it is bound by the primary
 * registry.
 */
package org.talleto.metrics.framework.spring;

import io.micrometer.core.instrument.binder.logging.LogbackMetrics;

import org.talleto.spring.ConditionalOnMissingBean;
import org.talleto.spring.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(
        value = "artifactory.metrics.enabled",
        havingValue = "true"
)
public class LogbackMetricsConfiguration {

    @Bean
    @ConditionalOnMissingBean(LogbackMetrics.class)
    public LogbackMetrics logbackMetrics() {
        return new LogbackMetrics();
    }
}
