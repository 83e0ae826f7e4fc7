package org.talleto.queue.behaviors;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.event.EventType;
import org.talleto.queue.QueueEventImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deduplicates events that share a path.
 * <p/>
 * Events whose type is in {@link #similarEventTypes} are grouped by path only, other events by type and path.
 * For every group of more than one event, all but the LAST event are removed.
 * <p/>
 * To override the behaviour, extend this class and override {@link #handleGroup(List, Set, Map)} and
 * {@link #getUniqueKey(QueueEventImpl)}
 */
public class SimilarPathDedupBehavior implements EventReductionBehavior {
    protected final List<EventType> similarEventTypes;
    private static final Logger log = LoggerFactory.getLogger(SimilarPathDedupBehavior.class);

    /**
     * Zero types is allowed, and then every event is keyed by type and path. One type is rejected.
     * The list order is the priority order used by subclasses.
     */
    public SimilarPathDedupBehavior(EventType... similarEventTypes) {
        if (similarEventTypes.length == 1) {
            throw new IllegalArgumentException("there is no point in passing only 1 similar event");
        }
        this.similarEventTypes = Arrays.asList(similarEventTypes);
    }

    @Override
    public List<QueueEventImpl> apply(List<QueueEventImpl> events) {
        // A null list or one with fewer than two events is returned as the same instance.
        if (events == null || events.size() < 2) {
            return events;
        }

        Set<QueueEventImpl> toBeRemoved = new HashSet<>();
        Map<QueueEventImpl, QueueEventImpl> toBeReplaced = new HashMap<>();
        Multimap<String, QueueEventImpl> eventsByPath = ArrayListMultimap.create();
        // Groups keep the input order. Groups of one event are skipped below.
        events.forEach(event -> eventsByPath.put(getUniqueKey(event), event));
        eventsByPath.asMap().values()
                .forEach(group -> {
                    if (group.size() > 1) {
                        // The cast holds because ArrayListMultimap keeps each key's values in a
                        // List.
                        handleGroup((List<QueueEventImpl>) group, toBeRemoved, toBeReplaced);
                    }
                });

        if (log.isDebugEnabled()) {
            toBeRemoved.forEach(eventInfo -> log.debug("Removing event set for {}", eventInfo.getPath()));
        }

        // Keeps input order. Removal runs before replacement, so an event marked for both is
        // dropped. Removal matches by equals.
        return events.stream()
                .filter(event -> !toBeRemoved.contains(event))
                .map(event -> toBeReplaced.getOrDefault(event, event))
                .collect(Collectors.toList());
    }

    /**
     * Reduce group of similar events down to one event.
     * For the basic {@link SimilarPathDedupBehavior} behaviour, mark ALL BUT THE LAST EVENT from the group to be
     * removed, so the one LAST event of the group will remain.
     *
     * @param group          List of events that share the same path
     * @param toBeRemoved    Set holding removed events (for all groups)
     * @param toBeTransposed Map of event to event. When processing a group, if an event needs update, use this map.
     */
    protected void handleGroup(List<QueueEventImpl> group,
            Set<QueueEventImpl> toBeRemoved,
            Map<QueueEventImpl, QueueEventImpl> toBeTransposed) {
        // The base behaviour ignores the replacement map.
        markRemovedEvents(group, toBeRemoved);
    }

    void markRemovedEvents(List<QueueEventImpl> group, Set<QueueEventImpl> toBeRemoved) {
        int size = group.size();
        // Marks every event but the last. For example, [a, b, c] marks a and b, and c survives.
        for (int i = 0; i < size - 1; i++) {
            QueueEventImpl event = group.get(i);
            log.debug("Remove event {} added", event.getPath());
            toBeRemoved.add(event);
        }
    }

    /**
     * Combine the event type with the event path so multiple events with the same path won't be removed If the event
     * type that is part of the similar events list - use only path
     */
    protected String getUniqueKey(QueueEventImpl event) {
        EventType type = event.getType();
        if (similarEventTypes.contains(type)) {
            return event.getPath();
        }
        // Events of other types get the type, a "|" and the path as their key, so they group only
        // with the same type on the same path.
        return type.toString() + "|" + event.getPath();
    }
}
