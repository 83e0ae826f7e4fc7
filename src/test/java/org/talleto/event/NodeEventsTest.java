/*
 * Starts a program whose unstable margin for metadata events is one second, then drives the event
 * log, the node-event error store and the provider that joins them. The provider reads log events
 * after an operator's cursor, holds back those younger than the margin, and appends that
 * operator's failed events that its back-off strategy leaves due. The error store counts repeated
 * failures per event, hides an event while its back-off lasts, and drops it once retries run out.
 * Each test uses its own operator id, so errors recorded in one test do not show up in another.
 */
package org.talleto.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.event.priority.service.model.PrioritizedNodeEvent;
import org.talleto.event.priority.service.model.PrioritizedNodeEventMapper;
import org.talleto.event.provider.EventLogAndErrorsEventProvider;
import org.talleto.event.work.AbstractNodeEventsErrorsBackOffStrategy;
import org.talleto.event.work.NodeEventOperator;
import org.talleto.event.work.NodeEventsErrorService;
import org.talleto.event.work.NodeEventsErrorsBackOffStrategy;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.entity.StoragePrioritizedNodeEvent;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.event.EventsService;
import org.talleto.test.TestProgram;

/**
 * Batches of node events for an operator (the event log after its cursor, then its failed events due for a
 * retry) and the mapping of prioritized node events to their rows.
 */
class NodeEventsTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> {
            try {
                // A one-second margin lets the batch test wait out the hold-back with a short
                // sleep.
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.metadataEventUnstableMarginSecs=1\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void batchHoldsSettledLogEventsAfterTheCursorThenDueErrors() throws InterruptedException {
        EventsService events = program.bean(EventsService.class);
        NodeEventsErrorService errors = program.bean(NodeEventsErrorService.class);
        // This event's timestamp becomes the cursor, so it is excluded and only later events can
        // be batched.
        EventInfo before = events.appendEvent(EventType.create, RepoPathFactory.create("ev-local", "a/old.bin"), null);
        // The short sleep gives the next event a later timestamp than the cursor.
        Thread.sleep(5);
        EventInfo settled = events.appendEvent(EventType.update, RepoPathFactory.create("ev-local", "a/one.bin"), null);
        PrioritizedNodeEvent failed = new PrioritizedNodeEvent();
        failed.setPath("ev-local/a/failed.bin");
        failed.setType(EventType.delete);
        failed.setOperatorId("op-batch");
        failed.setTimestamp(3);
        errors.process("METADATA", failed, new IllegalStateException("boom"));
        // Returning false for every error leaves all of them due, so the failed event is included
        // in each batch.
        NodeEventsErrorsBackOffStrategy due = (error, now) -> false;
        EventLogAndErrorsEventProvider provider = new EventLogAndErrorsEventProvider(events, errors,
                new NodeEventOperator() {
                    public String getEventCategory() {
                        return "METADATA";
                    }

                    public String getOperatorId() {
                        return "op-batch";
                    }

                    public NodeEventsErrorsBackOffStrategy getBackOffStrategy() {
                        return due;
                    }
                });
        NodeEventCursor cursor = NodeEventCursor.builder().operatorId("op-batch").eventMarker(before.getTimestamp())
                .build();

        // Called within the one-second margin: the new log event is held back, but the due error
        // is already returned.
        List<EventInfo> fresh = provider.provideNextBatch(cursor);
        assertEquals(List.of("ev-local/a/failed.bin"), fresh.stream().map(EventInfo::getPath).toList(),
                "log events younger than the unstable margin wait");
        // Longer than the one-second margin, so the log event has settled by the next call.
        Thread.sleep(1100);
        List<EventInfo> batch = provider.provideNextBatch(cursor);
        assertEquals(List.of("ev-local/a/one.bin", "ev-local/a/failed.bin"),
                batch.stream().map(EventInfo::getPath).toList());
        // Log events come before errors, and the log event equals the EventInfo returned when it
        // was appended.
        assertEquals(settled, batch.getFirst());
        assertEquals(EventType.delete, batch.get(1).getType());
    }

    @Test
    void failedEventWaitsOutItsBackoffAndIsDroppedAtTheSeventhFailure() {
        NodeEventsErrorService errors = program.bean(NodeEventsErrorService.class);
        PrioritizedNodeEvent event = new PrioritizedNodeEvent();
        event.setPath("ev-local/b/retry.bin");
        event.setType(EventType.create);
        event.setOperatorId("op-retry");
        // A constant one-minute back-off, whatever the error count.
        NodeEventsErrorsBackOffStrategy minute = new AbstractNodeEventsErrorsBackOffStrategy() {
            protected long backoff(int errorCount) {
                return 60_000;
            }
        };
        errors.process("METADATA", event, new IllegalStateException("first"));
        NodeEventsErrorInfo error = errors.getErrors("METADATA", "op-retry", minute, 10).getFirst();
        // The count starts at 0, and the event is returned even under the one-minute back-off.
        assertEquals(0, error.getErrorCount(), "a first failure is retried at once");
        assertEquals("ev-local/b/retry.bin", error.getPath().toPath());

        errors.process("METADATA", event, new IllegalStateException("second", new IOException("disk")));
        // After the second failure the count is 1 and the one-minute back-off hides the event; a
        // strategy that never waits brings it back.
        assertTrue(errors.getErrors("METADATA", "op-retry", minute, 10).isEmpty(), "a repeated failure waits");
        error = errors.getErrors("METADATA", "op-retry", (e, now) -> false, 10).getFirst();
        assertEquals(1, error.getErrorCount());
        // The stored message joins the exception's message and its root cause's class and message.
        assertTrue(error.getErrorMessage().startsWith("Exception: second, Root cause: java.io.IOException: disk"));
        assertEquals(List.of(), errors.getErrors("METADATA", "op-other", (e, now) -> false, 10));

        // Four more failures, six in all; the count is one less than the failures, so it reads 5.
        for (int i = 3; i <= 6; i++) {
            errors.process("METADATA", event, new IllegalStateException("again"));
        }
        assertEquals(5, errors.getErrors("METADATA", "op-retry", (e, now) -> false, 10).getFirst().getErrorCount());
        // The seventh failure would make the count 6, and the event is no longer listed.
        errors.process("METADATA", event, new IllegalStateException("seventh"));
        assertTrue(errors.getErrors("METADATA", "op-retry", (e, now) -> false, 10).isEmpty(), "retries exhausted");

        // Even with a new failure recorded after retries ran out, removeError leaves nothing for
        // this operator.
        errors.process("METADATA", event, new IllegalStateException("new"));
        errors.removeError("METADATA", event);
        assertTrue(errors.getErrors("METADATA", "op-retry", (e, now) -> false, 10).isEmpty(), "a handled event is removed");
    }

    @Test
    void prioritizedEventMapsToItsRowByTypeName() {
        PrioritizedNodeEventMapper mapper = program.bean(PrioritizedNodeEventMapper.class);
        PrioritizedNodeEvent event = new PrioritizedNodeEvent();
        event.setPriorityId(4);
        event.setPath("r/x.jar");
        event.setType(EventType.props);
        event.setOperatorId("op");
        event.setPriority(2);
        event.setTimestamp(99);
        event.setRetryCount(1);

        StoragePrioritizedNodeEvent row = mapper.toStorageEvent(event);
        assertEquals("props", row.getType());
        // The row stores the type by name, and mapping back gives an equal event with every field
        // kept.
        assertEquals(event, mapper.toEvent(row));
        assertEquals(null, mapper.toStorageEvent(null));
        // A type name that matches no EventType is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mapper.toEvent(StoragePrioritizedNodeEvent.builder()
                .type("no-such-type").build()));
    }
}
