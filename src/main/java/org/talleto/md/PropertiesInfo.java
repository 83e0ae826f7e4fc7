package org.talleto.md;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multiset;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * Read-only view of an item's properties: keys, each with a set of values.
 */
public interface PropertiesInfo {

    /**
     * @return the values of the key, null when the key is absent
     */
    @Nullable
    Set<String> get(@Nonnull String key);

    /**
     * @return the distinct keys
     */
    Set<String> keySet();

    /**
     * @return every key once per value it holds
     */
    Multiset<String> keys();

    /**
     * @return a map view from each key to its values
     */
    Map<String, Collection<String>> asMap();

    boolean isEmpty();
}
