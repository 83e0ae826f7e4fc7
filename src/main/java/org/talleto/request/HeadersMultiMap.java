package org.talleto.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * The headers of an outgoing request: a header name may carry several values, kept in the order
 * they were added.
 */
public class HeadersMultiMap {

    private final ListMultimap<String, String> headers = ArrayListMultimap.create();

    public void put(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Every name/value pair, a name once per value.
     */
    public Collection<Map.Entry<String, String>> entries() {
        return new ArrayList<>(headers.entries());
    }

    /**
     * Each header name with all its values.
     */
    public Map<String, List<String>> getMultiHeaders() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        headers.asMap().forEach((name, values) -> result.put(name, new ArrayList<>(values)));
        return result;
    }
}
