/*
 * Checks the deferred dangling-reference cleanup path over the event bus on a started program
 * whose properties switch on the federated virtual flag and run the bus in SHADOW mode. At start,
 * a daemon listener subscribes to the producer's deferred topic and queues every delivered
 * message, so the publish test can wait for what the producer sent. The consumer test skips the
 * bus and feeds single-message batches straight to the consumer, reading its decision from whether
 * the batch got committed.
 */
package org.talleto.federation.jfbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jfrog.eventing.facade.ConsumeOptions;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.MessageBatch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.test.TestProgram;

/**
 * The dangling-reference retry over the event bus, in the edition without federation.
 */
class DanglingRefsJfbusTest {
    static TestProgram program;
    /**
     * Shared between the listener thread and the test thread; a blocking queue lets the test wait
     * for a delivery instead of polling a plain list.
     */
    static final BlockingQueue<Message> published = new LinkedBlockingQueue<>();
    static Thread listener;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The callback writes the properties file into the program's etc directory before the
        // program starts; the checked IOException is rethrown unchecked because the lambda cannot
        // throw it.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.virtual.repo.federation.enabled=true
                        artifactory.jfbus.working.mode=SHADOW
                        artifactory.jfbus.broker.url=http://localhost/jfbus/
                        """);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        JfbusEventingService jfbus = program.bean(JfbusEventingService.class);
        // consumeTopic blocks the thread it runs on, so it gets its own daemon thread, which
        // cannot hold the JVM open if stop is never reached.
        listener = Thread.ofPlatform().daemon().start(() -> {
            try {
                jfbus.consumeTopic(FederatedVirtualDanglingRefsJfbusProducer.DEFERRED_TOPIC, "test",
                        ConsumeOptions.builder().build(), batch -> {
                            published.addAll(batch.getMessages());
                            // Committing each batch after queuing it keeps the same messages from
                            // being handed to this consumer group again.
                            batch.commit();
                        });
            } catch (InterruptedException e) {
                // Restores the interrupt flag that stop sets, once the consume call has ended on
                // it.
                Thread.currentThread().interrupt();
            }
        });
    }

    @AfterAll
    static void stop() {
        // Interrupting first ends the listener's blocking consume before the program it reads from
        // is closed.
        listener.interrupt();
        program.close();
    }

    @Test
    void retryIsPublishedOnTheTopicWithItsKeyAndHeaders() throws Exception {
        assertTrue(program.bean(FederatedVirtualDanglingRefsJfbusProducer.class).publishDanglingRefCleanupRetry("virt", "gone"));
        // Waits up to 30 seconds for the listener; a null here means nothing arrived in time.
        Message message = published.poll(30, TimeUnit.SECONDS);
        assertNotNull(message);
        // The key joins the virtual and child keys with a bar: virt and gone give virt|gone.
        assertEquals("virt|gone", message.getKey());
        assertEquals("true", message.getHeaders().get("virtualFederated"));
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        assertTrue(payload.contains("\"virt\"") && payload.contains("\"gone\""), payload);
    }

    @Test
    void refusedCleanupIsLeftForRedeliveryWhileUnusableMessagesAreCommitted() {
        FederatedVirtualDanglingRefsJfbusConsumer consumer = program.bean(FederatedVirtualDanglingRefsJfbusConsumer.class);
        byte[] payload = "{\"virtualRepoKey\":\"virt\",\"childRepoKey\":\"gone\"}".getBytes(StandardCharsets.UTF_8);
        // A well-formed message flagged as federated is not committed, so the bus would deliver it
        // again; the same payload without the header, and an unparsable payload, are both
        // committed.
        assertFalse(handled(consumer, Message.builder().key("virt|gone").headers(Map.of("virtualFederated", "true")).payload(payload).build()));
        assertTrue(handled(consumer, Message.builder().key("virt|gone").headers(Map.of()).payload(payload).build()));
        assertTrue(handled(consumer, Message.builder().key("x").headers(Map.of("virtualFederated", "true"))
                .payload("not json".getBytes(StandardCharsets.UTF_8)).build()));
    }

    /**
     * Wraps one message in a batch whose commit only flips a flag, and reports after handleBatch
     * returns whether the consumer committed it.
     */
    static boolean handled(FederatedVirtualDanglingRefsJfbusConsumer consumer, Message message) {
        AtomicBoolean committed = new AtomicBoolean();
        consumer.handleBatch(new MessageBatch() {
            @Override
            public List<Message> getMessages() {
                return List.of(message);
            }

            @Override
            public void commit() {
                committed.set(true);
            }
        });
        return committed.get();
    }
}
