package org.talleto.descriptor.repo;

import java.util.Collection;
import java.util.Map;

/**
 * Flattens descriptor values into the string map of a repository's package type config.
 */
public final class RepositoryConfigSource {

    private RepositoryConfigSource() {
    }

    /**
     * Puts each entry of the collection under its own key, {@code key[0]}, {@code key[1]} ..., in
     * order, after removing the entries a former value left under that key; a null collection
     * only removes them.
     */
    public static void entityToFlatMapKeys(Collection<?> entities, String key, Map<String, String> config) {
        config.keySet().removeIf(k -> k.startsWith(key + "["));
        if (entities != null) {
            int i = 0;
            for (Object entity : entities) {
                config.put(key + "[" + i++ + "]", String.valueOf(entity));
            }
        }
    }
}
