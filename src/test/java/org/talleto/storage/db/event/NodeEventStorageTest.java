/*
 * Starts one program and uses three of its services: EventsService for the event log,
 * NodeEventCursorService for per-operator cursors, and NodeEventsErrorService for failed events
 * and their retries. The log test reads only after the last id seen before it appends, so events
 * already in the shared database do not change its counts.
 */
package org.talleto.storage.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.event.EventType;
import org.talleto.event.priority.service.model.PrioritizedNodeEvent;
import org.talleto.event.work.NodeEventsErrorService;
import org.talleto.queue.error.PersistentQueueBackoffStrategy;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.storage.event.EventsService;
import org.talleto.test.TestProgram;

/**
 * The node event log, the cursors and the failed events of the started program, as their consumers read them.
 */
class NodeEventStorageTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static EventsService events;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        events = program.bean(EventsService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void eventLogIsReadByIdPerRepositoryAndFileSuffix() {
        // Queries after this id see only the three events appended below.
        long start = events.getLastEventLogId();
        // Three events: log-a x/app_1.jar with two hints, log-a x/appx1.jar, and a delete of log-b
        // app_1.jar.
        EventInfo first = events.appendEvent(EventType.create, RepoPathFactory.create("log-a", "x/app_1.jar"),
                Set.of("sha1:abc", "length:3"));
        events.appendEvent(EventType.create, RepoPathFactory.create("log-a", "x/appx1.jar"), null);
        EventInfo other = events.appendEvent(EventType.delete, RepoPathFactory.create("log-b", "app_1.jar"), null);

        // A null repository and a null suffix filter nothing, so all three come back in append
        // order.
        List<EventInfo> all = events.getEventsAfter(start, null, null, 10, "INCREMENTAL_INDEX");
        assertEquals(3, all.size());
        assertEquals(first, all.get(0), "the event reads back as appended, with its hints");
        // The underscore is not a wildcard, so x/appx1.jar, which a single-character wildcard
        // would match, is left out.
        assertEquals(List.of(first), events.getEventsAfter(start, "log-a", "_1.jar", 10, "GC"),
                "the suffix is matched literally");
        // Reading after the first event's id skips it, and the empty repository filters nothing,
        // so only the log-b event matches the suffix.
        assertEquals(List.of(other), events.getEventsAfter(first.getEventId(), "", "_1.jar", 10, "GC"));
        // The limit caps the result at one event.
        assertEquals(1, events.getEventsAfter(start, null, null, 1, "GC").size());
        assertEquals(2, events.countEventsAfter(start, "log-a", null));
        assertEquals(first.getEventId(), events.getFirstEventLogId("log-a"));
        // A repository with no events gives -1.
        assertEquals(-1, events.getFirstEventLogId("log-none"));
        assertEquals(other.getEventId(), events.getLastEventLogId());
        // One below the first event's timestamp includes that event and both later ones.
        assertEquals(3, events.getEventsSince(first.getTimestamp() - 1, 10).count());
    }

    @Test
    void cursorStatusChangesOnlyFromTheExpectedStatus() {
        NodeEventCursorService cursors = program.bean(NodeEventCursorService.class);
        // Cursor op-1 starts as PENDING_FS, with marker -1 and lastUpdated 1.
        cursors.insertCursor(NodeEventCursor.builder().operatorId("op-1").eventMarker(-1)
                .type(NodeEventCursorType.FEDERATED_REPLICATION).status(NodeEventCursorStatus.PENDING_FS)
                .lastUpdated(1).build());
        // The expected status EXHAUSTED does not match the stored PENDING_FS, so nothing changes.
        cursors.updateCursorFromStatusToStatus("op-1", NodeEventCursorStatus.EXHAUSTED, NodeEventCursorStatus.HEALTHY);
        assertEquals(NodeEventCursorStatus.PENDING_FS, cursors.cursorForOperator("op-1").getStatus());
        cursors.updateCursorFromStatusToStatus("op-1", NodeEventCursorStatus.PENDING_FS, NodeEventCursorStatus.HEALTHY);
        // After the status change and the marker update, lastUpdated is above the 1 it was
        // inserted with.
        cursors.updateCursorMarker("op-1", 42);
        NodeEventCursor cursor = cursors.cursorForOperator("op-1");
        assertEquals(NodeEventCursorStatus.HEALTHY, cursor.getStatus());
        assertEquals(42, cursor.getEventMarker());
        assertTrue(cursor.getLastUpdated() > 1);
        cursors.deleteCursor("op-1");
        // A deleted cursor reads back as null.
        assertEquals(null, cursors.cursorForOperator("op-1"));
    }

    @Test
    void failedNodeEventIsRetriedAfterItsBackOffAndDroppedOnItsSeventhFailure() {
        NodeEventsErrorService errors = program.bean(NodeEventsErrorService.class);
        PrioritizedNodeEvent event = new PrioritizedNodeEvent();
        event.setPath("err-repo/a/b.bin");
        event.setType(EventType.create);
        event.setOperatorId("indexer");
        event.setTimestamp(5);
        // Back-off strategy built with 2 and 24; under it, an event that has failed twice is not
        // due again right away.
        PersistentQueueBackoffStrategy backOff = new PersistentQueueBackoffStrategy(2, 24);

        // The strategy passed to getErrors decides what is held back: a lambda returning false for
        // every error lists the entry even while the real back-off hides it.
        errors.process("METADATA", event, new IllegalStateException("first"));
        assertEquals(1, errors.getErrors("METADATA", "indexer", backOff, 10).size(), "a first failure is retried at once");
        errors.process("METADATA", event, new IllegalStateException("second"));
        assertTrue(errors.getErrors("METADATA", "indexer", backOff, 10).isEmpty(), "retried within its back-off");
        assertEquals(1, errors.getErrors("METADATA", "indexer", (error, now) -> false, 10).size());
        // Failures three to six keep the single entry; the seventh removes it, even under a
        // strategy that holds nothing back.
        for (int failure = 3; failure <= 6; failure++) {
            errors.process("METADATA", event, new IllegalStateException("again"));
        }
        assertEquals(1, errors.getErrors("METADATA", "indexer", (error, now) -> false, 10).size());
        errors.process("METADATA", event, new IllegalStateException("seventh"));
        assertTrue(errors.getErrors("METADATA", "indexer", (error, now) -> false, 10).isEmpty());

        // A fresh failure followed by removeError leaves no entry.
        errors.process("METADATA", event, new IllegalStateException("new"));
        errors.removeError("METADATA", event);
        assertTrue(errors.getErrors("METADATA", "indexer", (error, now) -> false, 10).isEmpty());
    }
}
