/*
 * Wraps a Guava LinkedHashMultimap, which stores each value at most once per key and keeps keys
 * and values in the order they were added. Most methods pass straight through to it. The
 * exceptions are get, which returns a copy or null, and the putAll overloads, which accept null or
 * a PropertiesInfo. Equality and hash code compare only the multimaps' contents.
 */
package org.talleto.properties;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;

import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;

/**
 * Item properties held in memory: each key maps to a set of values, in insertion order.
 */
public class PropertiesImpl implements Properties {

    private final SetMultimap<String, String> props = LinkedHashMultimap.create();

    public PropertiesImpl() {
    }

    @Nullable
    @Override
    public Set<String> get(@Nonnull String key) {
        // Returns a copy, so editing the result leaves these properties unchanged. A missing key
        // gives null rather than an empty set.
        return props.containsKey(key) ? new LinkedHashSet<>(props.get(key)) : null;
    }

    @Override
    public Set<String> keySet() {
        // Like keys() and asMap(), this is a live view backed by the multimap, not a copy.
        return props.keySet();
    }

    @Override
    public Multiset<String> keys() {
        return props.keys();
    }

    @Override
    public Map<String, Collection<String>> asMap() {
        return props.asMap();
    }

    @Override
    public boolean isEmpty() {
        return props.isEmpty();
    }

    @Override
    public boolean put(String key, String value) {
        // Returns false when the key already held that value, since duplicates are not stored.
        return props.put(key, value);
    }

    @Override
    public boolean putAll(String key, Iterable<? extends String> values) {
        // A null values argument changes nothing and returns false.
        return values != null && props.putAll(key, values);
    }

    @Override
    public boolean putAll(Multimap<? extends String, ? extends String> multimap) {
        return props.putAll(multimap);
    }

    @Override
    public boolean putAll(PropertiesInfo properties) {
        // The result is true when any key gained at least one new value. A null argument returns
        // false.
        boolean changed = false;
        if (properties != null) {
            for (Map.Entry<String, Collection<String>> entry : properties.asMap().entrySet()) {
                changed |= props.putAll(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }

    @Override
    public Set<String> removeAll(Object key) {
        // Returns the removed values. Guava gives an empty set for a missing key, never null, and
        // removePropertyValues depends on that.
        return props.removeAll(key);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PropertiesImpl other && props.equals(other.props));
    }

    @Override
    public int hashCode() {
        return props.hashCode();
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
