package org.talleto.sensitive;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.api.config.DynamicSensitiveValueHandler;

/**
 * Marks an object field whose secrets depend on its content: the named handler bean encrypts,
 * decrypts and masks it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicSensitive {

    Class<? extends DynamicSensitiveValueHandler<?>> handler();
}
