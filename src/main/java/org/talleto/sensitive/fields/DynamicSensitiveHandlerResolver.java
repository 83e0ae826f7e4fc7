/*
 * Turns a handler class taken from a @DynamicSensitive annotation into the bean of that type,
 * looked up through the context returned by ContextHelper. It checks the class, requires a
 * non-null context, and wraps any lookup failure in IllegalStateException.
 */
package org.talleto.sensitive.fields;

import lombok.experimental.UtilityClass;

import org.talleto.api.config.DynamicSensitiveValueHandler;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;

/**
 * Resolves {@link DynamicSensitiveValueHandler} implementations from the Spring context.
 */
@UtilityClass
class DynamicSensitiveHandlerResolver {

    static DynamicSensitiveValueHandler<Object> resolve(
            Class<? extends DynamicSensitiveValueHandler<?>> handlerClass) {
        // The generic bound is not enforced at run time, so a raw or unchecked class value is
        // rejected here with IllegalArgumentException.
        if (!DynamicSensitiveValueHandler.class.isAssignableFrom(handlerClass)) {
            throw new IllegalArgumentException(
                    "Handler class must implement DynamicSensitiveValueHandler: " + handlerClass.getName());
        }

        ArtifactoryContext context = ContextHelper.get();
        if (context == null) {
            throw new IllegalStateException(
                    "No ArtifactoryContext; @DynamicSensitive handler must be a Spring bean: " + handlerClass.getName());
        }

        // Any RuntimeException from beanForType is reported as the handler not being a registered
        // bean, with the original kept as the cause.
        try {
            @SuppressWarnings("unchecked")
            DynamicSensitiveValueHandler<Object> handler =
                    (DynamicSensitiveValueHandler<Object>) context.beanForType(handlerClass);
            return handler;
        } catch (RuntimeException e) {
            throw new IllegalStateException(
                    "@DynamicSensitive handler must be registered as a Spring bean: " + handlerClass.getName(), e);
        }
    }
}
