/*
 * Copies one key from a YAML map into a builder setter, converting the value on the way.
 */
package org.talleto.security.access.migration.populator;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PatchYamlUtils {

    public static <T> boolean populateValueFromMap(String key, Consumer<T> consumer, Function<Object, T> castFunc,
                                   Map<Object, Object> map) {
        boolean populated = false;
        // Removing the key lets callers find leftover, unrecognised keys later.
        if (map.containsKey(key)) {
            consumer.accept(castFunc.apply(map.get(key)));
            map.remove(key);
            populated = true;
        }
        return populated;
    }

    /**
     * Only text equal to true (ignoring case) parses to true; any other value, null included,
     * gives false.
     */
    public static Function<Object, Boolean> getParseBooleanFunc() {
        return (str) -> Boolean.parseBoolean(String.valueOf(str));
    }
}
