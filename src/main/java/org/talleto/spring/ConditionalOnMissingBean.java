package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * @Conditional annotation that tells spring to register the targeted bean only if bean defined by provided value is missing
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Conditional(MissingBeanCondition.class)
public @interface ConditionalOnMissingBean {
    /**
     * Bean type whose presence in the bean factory keeps the annotated bean method from
     * registering.
     */
    Class<?> value();
}
