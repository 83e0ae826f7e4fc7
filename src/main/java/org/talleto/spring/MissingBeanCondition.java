/*
 * Spring condition that lets an annotated bean method register only when the bean factory holds no
 * bean of the type named in its ConditionalOnMissingBean annotation. One matching bean or several
 * both count as present.
 */
package org.talleto.spring;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition evaluator, he checks if the provided bean type is missing in the spring
 * Meant to be use with {@link ConditionalOnMissingBean} annotation
 */
public class MissingBeanCondition implements ConfigurationCondition {
    @Override
    public ConfigurationPhase getConfigurationPhase() {
        // Evaluated in the bean registration phase, so beans defined by configuration classes
        // parsed earlier are already visible.
        return ConfigurationPhase.REGISTER_BEAN;
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Class<?> targetBeanType = metadata.getAnnotations()
                .get(ConditionalOnMissingBean.class)
                .getValue("value", Class.class)
                .orElseThrow(() -> new RuntimeException("Failed to evaluate MissingBeanCondition"));
        try {
            context.getBeanFactory().getBean(targetBeanType);
            return false;
        } catch (NoUniqueBeanDefinitionException e) {
            return false;
        } catch (NoSuchBeanDefinitionException e) {
            return true;
        }
    }
}
