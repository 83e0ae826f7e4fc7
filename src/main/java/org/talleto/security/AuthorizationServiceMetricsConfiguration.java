package org.talleto.security;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import org.talleto.permissions.PermissionsCacheType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationServiceMetricsConfiguration {
    /**
     * A gauge used to report the configured permissions cache type and shadow configuration:
     * <pre>
     *     artifactory.permissions.cache.type=shadow
     *     artifactory.permissions.cache.shadow.probability=1.0
     * </pre>
     * will report:
     * <pre>
     *     authorization_service_info{shadow_probability="1.0",type="shadow",} 1.0
     * </pre>
     *
     * @param meterRegistry              meter registry
     * @param permissionsCacheType       permissions cache type
     * @param shadowProbability          shadow call probability
     */
    public AuthorizationServiceMetricsConfiguration(MeterRegistry meterRegistry,
                                                    @Value("${artifactory.permissions.cache.type}")
                                                    String permissionsCacheType,
                                                    @Value("${artifactory.permissions.cache.shadow.probability}")
                                                    float shadowProbability) {
        // The value is always 1.0; the information is in the tags. For example, type SHADOW
        // becomes "shadow" and probability 1.0f becomes "1.0". This is registered whatever the
        // profile, with this bean as the gauge state object.
        meterRegistry.gauge(
                "authorization.service.info",
                Tags.of("type", PermissionsCacheType.fromName(permissionsCacheType).name().toLowerCase(),
                        "shadow_probability", String.valueOf(shadowProbability)),
                this, obj -> 1.0
        );
    }
}
