/*
 * Container that the compiler fills when ConditionalOnProperty is repeated; it carries the same
 * Spring condition, so OnPropertyCondition is consulted for one or several annotations.
 */
package org.talleto.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Several {@link ConditionalOnProperty} conditions that must all match.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnPropertyCondition.class)
public @interface ConditionalOnProperties {

    // The repeated annotations, in declaration order.
    ConditionalOnProperty[] value();
}
