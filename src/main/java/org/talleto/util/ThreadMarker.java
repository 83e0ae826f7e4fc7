package org.talleto.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks the current thread with names, so that code deep down a call (e.g. a query limiter) can
 * tell that an outer caller asked for special treatment.
 */
public final class ThreadMarker {

    private static final ThreadLocal<Set<String>> MARKS = ThreadLocal.withInitial(HashSet::new);

    private ThreadMarker() {
    }

    public static void mark(String marker) {
        MARKS.get().add(marker);
    }

    public static void unmark(String marker) {
        Set<String> marks = MARKS.get();
        marks.remove(marker);
        if (marks.isEmpty()) {
            MARKS.remove();
        }
    }

    public static boolean isMarkedBy(String marker) {
        return MARKS.get().contains(marker);
    }
}
