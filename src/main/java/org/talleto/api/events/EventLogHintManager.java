package org.talleto.api.events;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.talleto.event.EventHintType;
import org.talleto.repo.RepoPath;

/**
 * Hints that the current thread attaches to the node events it writes to the event log: thread-wide hints
 * (carried by every event) and hints for one path. A hint is stored as the prefix of its type followed by its
 * value (see {@link EventHintType}); one value per type is kept.
 */
public final class EventLogHintManager {

    private static final ThreadLocal<Map<EventHintType, String>> threadHints = new ThreadLocal<>();
    private static final ThreadLocal<Map<RepoPath, Map<EventHintType, String>>> pathHints = new ThreadLocal<>();

    private EventLogHintManager() {
    }

    /**
     * Sets a thread-wide hint (replacing the value of the same type).
     */
    public static void put(EventHintType type, String value) {
        Map<EventHintType, String> hints = threadHints.get();
        if (hints == null) {
            hints = new EnumMap<>(EventHintType.class);
            threadHints.set(hints);
        }
        hints.put(type, value);
    }

    /**
     * Sets a hint for the events of one path (replacing the value of the same type).
     */
    public static void put(EventHintType type, RepoPath repoPath, String value) {
        Map<RepoPath, Map<EventHintType, String>> hints = pathHints.get();
        if (hints == null) {
            hints = new HashMap<>();
            pathHints.set(hints);
        }
        hints.computeIfAbsent(repoPath, k -> new EnumMap<>(EventHintType.class)).put(type, value);
    }

    /**
     * Removes the thread-wide hint of the type.
     */
    public static void remove(EventHintType type) {
        Map<EventHintType, String> hints = threadHints.get();
        if (hints != null) {
            hints.remove(type);
            if (hints.isEmpty()) {
                threadHints.remove();
            }
        }
    }

    public static boolean contains(EventHintType type) {
        Map<EventHintType, String> hints = threadHints.get();
        return hints != null && hints.containsKey(type);
    }

    public static boolean contains(EventHintType type, RepoPath repoPath) {
        Map<RepoPath, Map<EventHintType, String>> hints = pathHints.get();
        if (hints == null) {
            return false;
        }
        Map<EventHintType, String> forPath = hints.get(repoPath);
        return forPath != null && forPath.containsKey(type);
    }

    /**
     * @return the thread-wide hints, or null if there are none
     */
    @Nullable
    public static Set<String> getHints() {
        Map<EventHintType, String> hints = threadHints.get();
        if (hints == null || hints.isEmpty()) {
            return null;
        }
        return Collections.unmodifiableSet(toStrings(hints, new LinkedHashSet<>()));
    }

    /**
     * @return the hints that an event of the path carries: those of the path first, then the thread-wide ones;
     * null if there are none
     */
    @Nullable
    public static Set<String> getHints(RepoPath repoPath) {
        Set<String> result = new LinkedHashSet<>();
        Map<RepoPath, Map<EventHintType, String>> hints = pathHints.get();
        if (hints != null && hints.get(repoPath) != null) {
            toStrings(hints.get(repoPath), result);
        }
        Map<EventHintType, String> common = threadHints.get();
        if (common != null) {
            toStrings(common, result);
        }
        return result.isEmpty() ? null : Collections.unmodifiableSet(result);
    }

    /**
     * Drops all hints of the thread (when its storage session ends).
     */
    public static void clear() {
        threadHints.remove();
        pathHints.remove();
    }

    private static Set<String> toStrings(Map<EventHintType, String> hints, Set<String> into) {
        hints.forEach((type, value) -> into.add(type.getPrefix() + value));
        return into;
    }
}
