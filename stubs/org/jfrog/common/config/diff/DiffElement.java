// Stand-in for the outside config diff library: the members this program calls.
package org.jfrog.common.config.diff;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a field in configuration diffs; without it (or with a blank name) the Java field name is used.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DiffElement {

    String name() default "";
}
