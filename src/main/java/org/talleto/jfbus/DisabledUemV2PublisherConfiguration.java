package org.talleto.jfbus;

import org.talleto.spring.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers a no-op {@link UemV2Publisher} when the UEM v2 publisher is disabled.
 * Complements {@link UemV2PublisherConfiguration} so application code can inject
 * {@link UemV2Publisher} unconditionally.
 */
@Configuration
@ConditionalOnExpression("!(" + UemV2PublisherConfiguration.ENABLED_EXPRESSION + ")")
public class DisabledUemV2PublisherConfiguration {
    /**
     * The condition is the exact negation of ENABLED_EXPRESSION, so for any property values
     * exactly one UemV2Publisher bean is registered.
     */
    @Bean
    public UemV2Publisher disabledUemV2Publisher() {
        return new DisabledUemV2Publisher();
    }
}
