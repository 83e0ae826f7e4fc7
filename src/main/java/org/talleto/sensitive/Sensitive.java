package org.talleto.sensitive;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String field that holds a secret: it is stored encrypted with the master key, decrypted
 * on use, and shown as the mask value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Sensitive {

    /**
     * @return the text shown instead of the secret
     */
    String maskValue() default "***";
}
