/*
 * Builds one usage consumption line of text: the name, optional labels in braces, the value, and
 * by default the current epoch-millisecond time, all separated by spaces.
 */
package org.talleto.usage.entry;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;

@Builder
public class UsageConsumptionEntry {
    private final String name;
    @Builder.Default
    private final Map<String, Object> labels = new HashMap<>();
    private final String value;
    @Builder.Default
    private final boolean timestamp = true;

    @Override
    public String toString() {
        // For name "req", labels {repo=a} and value "5", this gives `req {repo="a"} 5 <millis>`;
        // with no labels and timestamp off, it gives `req 5`.
        return String.format("%s%s %s%s", name, labelsToString(labels), value, getTimestampIfNeeded());
    }

    /**
     * Labels come out in HashMap iteration order, not insertion order, and values are quoted but
     * not escaped.
     */
    private String labelsToString(Map<String, Object> labels) {
        if (labels == null || labels.size() == 0) {
            return "";
        }
        return " " + labels.entrySet()
                .stream()
                .map(entry -> entry.getKey() + "=\"" + entry.getValue() + "\"")
                .collect(Collectors.joining(", ", "{", "}"));
    }

    private String getTimestampIfNeeded() {
        if (!timestamp) {
            return "";
        }
        // The time is read on each toString call, not when the entry was built.
        return " " + Instant.now().toEpochMilli();
    }
}
