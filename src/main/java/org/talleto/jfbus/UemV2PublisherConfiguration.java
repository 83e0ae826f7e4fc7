package org.talleto.jfbus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.talleto.spring.ConditionalOnExpression;
import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.messagebus.unified.EventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires JFBus UEM v2 publishing when both the messagebus mode is active and
 * {@code artifactory.uemv2.publisher.enabled=true} is configured.
 *
 * <p>
 * When the flag is {@code false} (the default), this configuration does <em>not</em> build
 * {@link EventPublisher} or {@link UemV2Publisher}. Callers should depend on {@link UemV2Publisher};
 * when the publisher is off, a separate no-op bean is registered instead.
 */
@Configuration
@ConditionalOnExpression("'${artifactory.jfbus.working.mode:OFF}' != 'OFF' && ${artifactory.uemv2.publisher.enabled:false}")
public class UemV2PublisherConfiguration {

    static final String ENABLED_EXPRESSION = "'${artifactory.jfbus.working.mode:OFF}' != 'OFF' && ${artifactory.uemv2.publisher.enabled:false}";

    /**
     * Builds the low-level UEM v2 publisher. Ignored when the UEM v2 publisher is disabled via config.
     */
    @Bean
    public EventPublisher uemV2EventPublisher(EventingFacade eventingFacade) {
        return EventPublisher.builder()
                .facade(eventingFacade)
                .namespace("artifactory")
                .build();
    }

    /**
     * Builds the {@link UemV2Publisher} used by application code.
     */
    @Bean
    public UemV2Publisher uemV2Publisher(EventPublisher uemV2EventPublisher,
            JfbusEventingService jfbusEventingService) {
        // The data mapper comes from a private method, not a bean, so it is not shared with other
        // ObjectMapper consumers.
        return new UemV2PublisherImpl(uemV2EventPublisher, uemV2DataMapper(), jfbusEventingService);
    }

    private static ObjectMapper uemV2DataMapper() {
        // findAndRegisterModules registers modules found on the classpath; with timestamps
        // disabled, java.time values are written as ISO-8601 strings, not epoch numbers.
        return new ObjectMapper()
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
