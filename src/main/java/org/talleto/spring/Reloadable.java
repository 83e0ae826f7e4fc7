package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.config.CentralConfigKey;

/**
 * Marks a {@link ReloadableBean} implementation: the bean type it serves, the reloadable beans that
 * must be initialised before it, and the central configuration part whose changes it reloads on.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Reloadable {

    Class<?> beanClass();

    Class<?>[] initAfter() default {};

    CentralConfigKey listenOn() default CentralConfigKey.all;
}
