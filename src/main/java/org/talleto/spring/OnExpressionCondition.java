/*
 * Decides a bean's registration by evaluating a Spring expression: environment placeholders are
 * resolved first, then the text is evaluated as a #{...} template against the bean factory.
 */
package org.talleto.spring;

import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Evaluates {@link ConditionalOnExpression}.
 */
public class OnExpressionCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The expression is read only from ConditionalOnExpression's attributes.
        String expression = (String) metadata.getAnnotationAttributes(ConditionalOnExpression.class.getName())
                .get("value");
        String resolved = context.getEnvironment().resolvePlaceholders(expression.trim());
        ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
        StandardBeanExpressionResolver resolver = new StandardBeanExpressionResolver(
                beanFactory != null ? beanFactory.getBeanClassLoader() : null);
        Object result = resolver.evaluate(wrap(resolved), new BeanExpressionContext(beanFactory, null));
        // A null result, or any value whose text is not "true" in any case, such as "yes" or 1,
        // means no match.
        return result != null && Boolean.parseBoolean(result.toString());
    }

    private static String wrap(String expression) {
        // Example: "a == b" becomes "#{a == b}", while "#{a}" is left as is.
        return expression.startsWith("#{") ? expression : "#{" + expression + "}";
    }
}
