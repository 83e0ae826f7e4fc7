// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose result is kept in the heavy query cache: the entry type, and the settings that differ
 * from the cache's defaults (a negative value keeps the default). Times are in milliseconds except the lock
 * period, in seconds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface HeavyQueryCache {

    /**
     * The entry type; with the method's arguments it names the entry.
     */
    String hqcType();

    /**
     * A result is cached only when computing it took at least this long.
     */
    long minCallableDurationMillis() default -1;

    /**
     * How long a caller waits for another caller computing the same entry, in seconds.
     */
    int threadLockPeriod() default -1;

    /**
     * The longest an entry stays valid.
     */
    long expiryUpperBound() default -1;

    /**
     * The shortest an entry stays valid.
     */
    long expiryLowerBound() default -1;
}
