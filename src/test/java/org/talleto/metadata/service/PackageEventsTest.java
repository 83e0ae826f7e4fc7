/*
 * Starts one program with the event bus in shadow mode, real-time metadata indexing and the
 * unified event publisher on, then creates one Cargo repository. It checks the messages produced
 * by package indexing, deletion, property changes, download stats and direct publishes. A daemon
 * thread started in setup consumes the package events topic for the whole class into one shared
 * queue, and nextPackageEvent takes from it. A package event a test leaves unread would therefore
 * be read by a later test in its place. Other topics are read through poll, which starts a
 * consumer of its own for each call. Results on the metadata server are awaited by repeated
 * searches.
 */
package org.talleto.metadata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.jfrog.artifactory.eventapi.stats.StatsEventOuterClass.StatsEvent;
import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass.PackageIndexEvent;
import org.jfrog.eventing.facade.ConsumeOptions;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;
import org.jfrog.metadata.client.model.MetadataPackageImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.jfbus.JfbusEventingService.JfbusOperationMode;
import org.talleto.jfbus.UemV2PublishRequest;
import org.talleto.jfbus.UemV2Publisher;
import org.talleto.md.Properties;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.model.LocalRepoConfig;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.fs.model.MetadataStats;
import org.talleto.test.TestProgram;

/**
 * Package metadata indexing with the event bus in shadow mode and real-time indexing on: lead files reach the
 * metadata server and the event bus on index, delete and property change; stats and unified events go out.
 */
class PackageEventsTest {
    /**
     * Every deploy, index call and search in this class uses this one Cargo repository.
     */
    static final String REPO = "crates-local";
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static MetadataServiceIndexHandler indexHandler;
    static MetadataEventService metadataEvents;
    static JfbusEventingService jfbus;
    /**
     * Filled by the consumer thread and drained by nextPackageEvent; a blocking queue lets the
     * test thread wait for messages with a timeout.
     */
    static final BlockingQueue<Message> packageEvents = new LinkedBlockingQueue<>();
    static Thread consumer;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The text block sets the shadow working mode and a broker URL for the event bus,
        // real-time indexing and the unified publisher, which the package event, stats and publish
        // tests all need.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.jfbus.working.mode=SHADOW
                artifactory.jfbus.broker.url=http://localhost/jfbus/
                artifactory.metadataRealTimeIndexingEnable=true
                artifactory.uemv2.publisher.enabled=true
                """));
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositoryService = program.bean(InternalRepositoryService.class);
        indexHandler = program.bean(MetadataServiceIndexHandler.class);
        metadataEvents = program.bean(MetadataEventService.class);
        jfbus = program.bean(JfbusEventingService.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(
                List.of(LocalRepoConfig.create(REPO, RepoType.Cargo)), false);
        // consumeTopic blocks, so it runs on its own thread and setup can return. Messages are
        // queued before the batch is committed, so every committed message is already visible to
        // the tests. As a daemon the thread cannot keep the JVM alive.
        consumer = Thread.ofPlatform().daemon().start(() -> {
            try {
                jfbus.consumeTopic(PackagesEventServiceImpl.PACKAGE_EVENTS_TOPIC, "test", ConsumeOptions.builder()
                        .build(), batch -> {
                    packageEvents.addAll(batch.getMessages());
                    batch.commit();
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @AfterAll
    static void stop() {
        // The consumer is interrupted before the program it reads from is closed.
        consumer.interrupt();
        program.close();
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deploys a file whose content is its path, then stores each key and value pair on the item as
     * a single-valued property through the properties service, so a later read of the item's
     * properties sees them. An odd number of arguments throws when it reads the value for the last
     * key.
     */
    static RepoPath deploy(String path, String... props) {
        RepoPath repoPath = RepoPathFactory.create(REPO, path);
        assertFalse(repositoryService.deploy(repoPath,
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
        for (int i = 0; i < props.length; i += 2) {
            program.bean(PropertiesService.class).addProperties(repoPath, props[i], List.of(props[i + 1]), false);
        }
        return repoPath;
    }

    /**
     * Unlike deploy's arguments, these properties are only built in memory and handed to the index
     * handler.
     */
    static Properties props(String... props) {
        PropertiesImpl properties = new PropertiesImpl();
        for (int i = 0; i < props.length; i += 2) {
            properties.put(props[i], props[i + 1]);
        }
        return properties;
    }

    /**
     * Waits up to two minutes for the next consumed package event and fails the test if none
     * arrives.
     */
    static Message nextPackageEvent() throws InterruptedException {
        Message message = packageEvents.poll(2, TimeUnit.MINUTES);
        assertNotNull(message, "a package event was sent");
        return message;
    }

    /**
     * Checks the condition every 100 ms for up to 1200 tries, about two minutes, then asserts it
     * once more, so a condition that never holds fails here.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Search results are filtered to an exact name match, giving the first such package or null
     * when none is stored.
     */
    static MetadataPackageImpl stored(String name) {
        return metadataEvents.getMetadataClient().packages().search(REPO, name, null).stream()
                .filter(pkg -> name.equals(pkg.getName())).findFirst().orElse(null);
    }

    @Test
    void indexedLeadFileReachesMetadataServerAndEventBus() throws Exception {
        // The lead is indexed from properties passed in; owner is no crate field and so travels as
        // a user property.
        RepoPath lead = deploy("foo/foo-1.0.crate");
        indexHandler.indexPackageAsync(repositoryService.getItemInfo(lead), props("crate.name", "foo",
                "crate.version", "1.0", "crate.description", "Foo crate", "owner", "team-a"));

        // The key is the package name, and the headers carry the event type, the repository
        // package type, the lead file name as subject and an RFC 3339 time.
        Message message = nextPackageEvent();
        assertEquals("foo", message.getKey());
        assertEquals("com.jfrog.package.packagecreated", message.getHeaders().get("type"));
        assertEquals("cargo", message.getHeaders().get("repo-package-type"));
        assertEquals("foo-1.0.crate", message.getHeaders().get("subject"));
        assertNotNull(Instant.parse(message.getHeaders().get("time")), "the time is an RFC 3339 timestamp");
        PackageIndexEvent event = PackageIndexEvent.parseFrom(message.getPayload());
        assertEquals(REPO, event.getRepoName());
        assertEquals("foo/foo-1.0.crate", event.getLeadFilePath());
        assertEquals("1.0", event.getCreatePackageIndexEvent().getVersion());
        assertEquals("Foo crate", event.getCreatePackageIndexEvent().getDescription());
        assertEquals("owner", event.getCreatePackageIndexEvent().getUserProperties(0).getName());
        assertTrue(event.getCreatePackageIndexEvent().getFiles(0).getLead());

        // The metadata server is written asynchronously, so the stored package is awaited.
        await(() -> stored("foo") != null);
        assertEquals("cargo://foo", stored("foo").getPkgid());
        assertEquals("1.0", stored("foo").getVersions().getFirst().getName());
    }

    @Test
    void deletedLeadFileLeavesMetadataServerAndSendsDeleteEventAfterCommit() throws Exception {
        // Here the properties are stored on the item, so the delete event can still read the
        // package name and owner from them once the item is gone.
        RepoPath lead = deploy("bar/bar-2.0.crate", "crate.name", "bar", "crate.version", "2.0", "owner", "team-b");
        indexHandler.indexPackageAsync(repositoryService.getItemInfo(lead),
                program.bean(PropertiesService.class).getProperties(lead));
        // The create event must be drained first, otherwise the read after undeploy would return
        // it instead of the delete event.
        assertEquals("bar", nextPackageEvent().getKey());
        await(() -> stored("bar") != null);

        // Undeploying the lead triggers both the delete event and removal from the metadata
        // server.
        assertFalse(repositoryService.undeploy(lead).isError());

        Message message = nextPackageEvent();
        assertEquals("bar", message.getKey(), "the package name is read from the original properties");
        assertEquals("com.jfrog.package.packagedeleted", message.getHeaders().get("type"));
        PackageIndexEvent event = PackageIndexEvent.parseFrom(message.getPayload());
        assertTrue(event.hasDeletePackageIndexEvent());
        assertEquals("bar/bar-2.0.crate", event.getLeadFilePath());
        assertEquals("cargo", event.getRepoPackageType());
        // The stored owner property and its value team-b appear among the delete event's user
        // properties.
        assertTrue(event.getDeletePackageIndexEvent().getUserPropertiesList().stream()
                .anyMatch(p -> p.getName().equals("owner") && p.getValues(0).equals("team-b")));
        await(() -> stored("bar") == null);
    }

    @Test
    void propertyChangeOfLeadFileIsSentAsPackageUpdate() throws Exception {
        RepoPath lead = deploy("baz/baz-3.0.crate");
        // The first call names an item that does not exist and the second passes null properties;
        // neither may send anything, so the first message received must be the one for baz.
        indexHandler.notifyPropertyChange(RepoPathFactory.create(REPO, "baz/missing.crate"),
                props("crate.name", "ghost", "crate.version", "1"));
        indexHandler.notifyPropertyChange(lead, null);
        indexHandler.notifyPropertyChange(lead, props("crate.name", "baz", "crate.version", "3.0"));

        Message message = nextPackageEvent();
        assertEquals("baz", message.getKey(), "a missing item or no properties send nothing");
        assertEquals("com.jfrog.package.packageupdated", message.getHeaders().get("type"));
        assertEquals("3.0", PackageIndexEvent.parseFrom(message.getPayload()).getCreatePackageIndexEvent()
                .getVersion());
        // Waits half a second before checking that the update did not reach the metadata server,
        // so that an asynchronous write still under way would have time to show.
        Thread.sleep(500);
        assertNull(stored("baz"), "property changes go to the event bus only");
    }

    @Test
    void downloadStatsOfLeadFilesAreSentPerRepository() throws Exception {
        // Stats go to a topic of their own, read through poll rather than the shared package
        // events queue.
        TopicId statsTopic = new TopicId("artifactory", "artifactory-stats-events");
        Map<RepoPath, MetadataStats> stats = new LinkedHashMap<>();
        // Two entries of one repository, a crate lead and a text file; only the lead may be sent.
        stats.put(RepoPathFactory.create(REPO, "qux/qux-1.0.crate"), new MetadataStats(7, 1234L, "alice"));
        stats.put(RepoPathFactory.create(REPO, "qux/notes.txt"), new MetadataStats(3, 1L, "bob"));
        program.bean(StatsEventService.class).publishStats(stats);

        // One message per repository, keyed by the repository, with the lead file name as subject
        // and a single entry holding the lead's download count of 7.
        List<Message> messages = poll(statsTopic, 1);
        assertEquals(REPO, messages.getFirst().getKey());
        assertEquals("qux-1.0.crate", messages.getFirst().getHeaders().get("subject"));
        assertEquals("cargo", messages.getFirst().getHeaders().get("packagetype"));
        StatsEvent event = StatsEvent.parseFrom(messages.getFirst().getPayload());
        assertEquals(1, event.getEntriesCount(), "only lead files are sent");
        assertEquals(7, event.getEntries(0).getDownloadCount());
        assertEquals("alice", event.getEntries(0).getLastDownloadedBy());
    }

    @Test
    void artifactEventGetsCloudEventHeadersOverTheCallersAndUnknownTypeIsOff() throws Exception {
        // (the supported types are read once per JVM, when the class loads: the tests share one JVM)
        assertEquals(JfbusOperationMode.OFF, JfbusEventingService.getOperationMode("no-such-type"));

        // The topic is created before sending so that poll can consume the event from it.
        TopicId topic = new TopicId("artifactory", "artifact-events-test");
        jfbus.createTopic(topic, 1, true);
        PackageIndexEvent event = PackageIndexEvent.newBuilder().setRepoName(REPO).setRepoPackageType("cargo")
                .setLeadFilePath("a/a-1.crate").setDeletePackageIndexEvent(
                        PackageIndexEvent.newBuilder().getDeletePackageIndexEventBuilder()).build();
        // The caller supplies its own type header and an extra one; the generated type, subject,
        // packagetype and time headers must win over or be added to them, while extra passes
        // through unchanged.
        jfbus.sendArtifactEvent(topic, "a", event, Map.of("type", "caller", "extra", "x"));

        Message message = poll(topic, 1).getFirst();
        assertEquals("com.jfrog.package.packagedeleted", message.getHeaders().get("type"),
                "generated headers replace the caller's");
        assertEquals("x", message.getHeaders().get("extra"));
        assertEquals("a/a-1.crate", message.getHeaders().get("subject"));
        assertEquals("cargo", message.getHeaders().get("packagetype"));
        assertNotNull(Instant.parse(message.getHeaders().get("time")), "the time is an RFC 3339 timestamp");
        // The payload parses back to the very event that was sent.
        assertEquals(event, PackageIndexEvent.parseFrom(message.getPayload()));
    }

    @Test
    void unifiedEventIsPublishedThroughTheOutbox() throws Exception {
        // The publisher creates and publishes to topic build, yet the message is read back from
        // mb_build, the topic name the bus is expected to carry.
        UemV2Publisher publisher = program.bean(UemV2Publisher.class);
        publisher.createTopic("build", 3);
        // The data map {number=12} must arrive as the JSON payload {"number":12}, with key-1 as
        // message key and the project entry p1 as a header.
        publisher.publish(new UemV2PublishRequest("build", "artifactory://test", "com.example.build.created",
                "my-build", "https://vendor.example/schemas/build/v1", Map.of("number", 12), null, "key-1",
                Map.of("project", "p1"), null));

        Message message = poll(new TopicId("artifactory", "mb_build"), 1).getFirst();
        assertEquals("key-1", message.getKey());
        assertEquals("com.example.build.created", message.getHeaders().get("type"));
        assertEquals("my-build", message.getHeaders().get("subject"));
        assertEquals("p1", message.getHeaders().get("project"));
        assertEquals("{\"number\":12}", new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    /**
     * Collects count messages from a topic through a daemon consumer started for this call, which
     * is interrupted in finally whether the messages arrived or an assertion failed.
     */
    static List<Message> poll(TopicId topic, int count) throws InterruptedException {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        Thread reader = Thread.ofPlatform().daemon().start(() -> {
            try {
                jfbus.consumeTopic(topic, "test", ConsumeOptions.builder().build(), batch -> {
                    received.addAll(batch.getMessages());
                    batch.commit();
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            List<Message> messages = new java.util.ArrayList<>();
            // Waits up to two minutes for each message; a missing one fails the test with the
            // topic named.
            while (messages.size() < count) {
                Message message = received.poll(2, TimeUnit.MINUTES);
                assertNotNull(message, "a message arrived on " + topic);
                messages.add(message);
            }
            return messages;
        } finally {
            reader.interrupt();
        }
    }
}
