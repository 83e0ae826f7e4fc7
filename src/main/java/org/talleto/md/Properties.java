package org.talleto.md;

import java.util.Set;

import com.google.common.collect.Multimap;

/**
 * The properties of an item: a multimap from key to a set of values.
 */
public interface Properties extends MutablePropertiesInfo {

    /**
     * Adds all values to the key.
     *
     * @return true when anything changed
     */
    boolean putAll(String key, Iterable<? extends String> values);

    /**
     * Adds every key/value pair of the multimap.
     *
     * @return true when anything changed
     */
    boolean putAll(Multimap<? extends String, ? extends String> multimap);

    /**
     * Adds every key/value pair of the other properties.
     *
     * @return true when anything changed
     */
    boolean putAll(PropertiesInfo properties);

    /**
     * Removes the key with all its values.
     *
     * @return the removed values, empty when the key was absent
     */
    Set<String> removeAll(Object key);
}
