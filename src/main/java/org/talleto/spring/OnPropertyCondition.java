/*
 * Decides whether a Spring component applies by testing ConditionalOnProperty annotations against
 * the Environment, including those wrapped in a ConditionalOnProperties container. The
 * context-level matches collects them and fails on the first one that does not hold. The
 * per-annotation matches builds each property key from prefix and name, and isMatch compares one
 * property value with the expected one.
 */
package org.talleto.spring;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

/**
 * Spring sorts conditions by this order, so this one runs 40 steps after the highest precedence.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 40)
public class OnPropertyCondition implements Condition {

    public boolean matches(@NotNull ConditionContext context, @NotNull AnnotatedTypeMetadata metadata) {
        // Repeated annotations are combined with AND. Every one must match. Repeated ones sit in
        // their container, which the annotation metadata does not unwrap.
        List<ConditionalOnProperty> conditionAnnotations = Stream.concat(metadata.getAnnotations()
                .stream(ConditionalOnProperty.class)
                .map(MergedAnnotation::synthesize), metadata.getAnnotations().stream(ConditionalOnProperties.class)
                .flatMap(container -> Arrays.stream(container.synthesize().value())))
                .toList();
        // With no annotations the loop never runs and the condition matches.
        for (ConditionalOnProperty annotation : conditionAnnotations) {
            if (!matches(annotation, context.getEnvironment())) {
                return false;
            }
        }
        return true;
    }

    boolean matches(ConditionalOnProperty annotation, Environment environment) {
        String prefix = annotation.prefix().trim();
        // A prefix of "app" becomes "app.", so the name "x" gives the key "app.x". A blank prefix
        // trims to empty and the bare names are used.
        if (StringUtils.hasText(prefix) && !prefix.endsWith(".")) {
            prefix = prefix + ".";
        }
        // Names come from value unless it is empty, in which case name is used instead.
        String[] names = (annotation.value().length == 0) ? annotation.name() : annotation.value();
        for (String name : names) {
            String key = prefix + name;
            // Every name must pass. A present key must match havingValue, and a missing key fails
            // unless matchIfMissing is set.
            if (environment.containsProperty(key)) {
                if (!isMatch(environment.getProperty(key), annotation.havingValue())) {
                    return false;
                }
            } else if (!annotation.matchIfMissing()) {
                return false;
            }
        }
        return true;
    }

    static boolean isMatch(String actualValue, String expectedValue) {
        // A non-empty expected value matches ignoring case, so "true" matches "TRUE". With no
        // expected value, anything except "false" in any case matches, including a null actual
        // value.
        if (StringUtils.hasLength(expectedValue)) {
            return expectedValue.equalsIgnoreCase(actualValue);
        }
        return !"false".equalsIgnoreCase(actualValue);
    }
}
