/*
 * Exercises the program's persistent-queue registration end to end. A separate service is built
 * with custom registrars to check which repositories get which queues, and how queues and their
 * cursors follow repository creation and deletion. The remaining tests use the program's own
 * registration: removing a repository, running the periodic trigger job under a shifted clock, the
 * constant federation-service queue, and copying and resetting a queue variant. Every queue built
 * by config() shares one static handler, and the failBad switch decides whether it fails
 * "bad.txt". Triggers run on the program's triggering work queue, so helpers wait for that queue
 * to go idle before asserting.
 */
package org.talleto.queue.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jfrog.common.ClockUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventException;
import org.talleto.event.queue.QueueEventImplementor;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.exception.http.BadRequestException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.queue.execution.PersistentQueueTriggerJob;
import org.talleto.queue.execution.PersistentQueueWorkQueueInfoConfig;
import org.talleto.queue.services.GlobalPersistentQueueImpl;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.queue.services.PersistentQueueCursorService;
import org.talleto.queue.services.PersistentQueueImpl;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.error.service.NodeEventsErrorsStorageService;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.storage.event.EventsService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;
import org.talleto.workqueue.AsyncWorkQueueServiceImpl;
import org.talleto.workqueue.WorkItem;
import org.talleto.workqueue.WorkQueue;

/**
 * The registry of persistent queues of the started program: queues made per repository by the registrars'
 * rules, dropped with their cursor when their repository is deleted, triggered by the periodic job when due,
 * and the admin operations on them (constant queue state and reset, reset, copy to a new variant).
 */
class PersistentQueueRegistrationServiceTest {
    /**
     * The handler appends from worker threads while tests read, so the list must be thread-safe.
     * Paths are added only when handled successfully.
     */
    static final List<String> handled = new CopyOnWriteArrayList<>();
    /**
     * volatile because the test thread sets the flag while trigger workers read it.
     */
    static volatile boolean failBad;

    @TempDir
    static File homeDir;
    static TestProgram program;
    static PersistentQueueRegistrationServiceImpl registration;
    static NodeEventCursorService cursors;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        // The program's registration is used through its implementation type, whose methods the
        // tests call directly.
        registration = (PersistentQueueRegistrationServiceImpl) program.bean(PersistentQueueRegistrationService.class);
        cursors = program.bean(NodeEventCursorService.class);
    }

    @AfterAll
    static void stop() {
        // The clock is reset here as well, so a test that failed while the clock was shifted does
        // not leave it shifted.
        ClockUtils.setClock(Clock.systemUTC());
        program.close();
    }

    static void handle(List<? extends QueueEvent> events, String key) throws QueueEventException {
        for (QueueEvent event : events) {
            // With failBad set, a "bad.txt" event throws before it is recorded; otherwise every
            // event is recorded as handled.
            if (failBad && event.getPath().endsWith("bad.txt")) {
                throw new QueueEventException(event, "cannot handle " + event.getPath(), null);
            }
            handled.add(event.getPath());
        }
    }

    /**
     * Queues differ only by cursor type and variant; all of them share the static handler.
     */
    static QueueConfiguration config(QueueCursorType type, String variant) {
        return QueueConfiguration.builder().cursorType(type).variant(variant)
                .implementor(PersistentQueueRegistrationServiceTest::handle).build();
    }

    static PersistentQueue register(String repoKey, QueueConfiguration configuration) {
        // The queue is built and then registered on repoKey, and the instance is returned so tests
        // can read its name and trigger it.
        PersistentQueue queue = new PersistentQueueImpl(configuration, repoKey);
        registration.register(repoKey, configuration, queue);
        return queue;
    }

    @Test
    void queuesAreMadePerRepositoryByTheRegistrarsRules() {
        RemoteRepoConfig remote = remote("reg-remote", true);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("reg-generic", org.talleto.descriptor.repo.RepoType.Generic),
                LocalRepoConfig.create("reg-maven", org.talleto.descriptor.repo.RepoType.Maven),
                remote, remote("reg-nostore", false)), false);
        // A lambda overrides only getConfigurations, so the registrar keeps its defaults. The
        // expectations below show that it then applies to every repository that has a store.
        QueueConfigurationRegistrar all = repoKey -> List.of(config(QueueCursorType.EVIDENCE, "all"));
        QueueConfigurationRegistrar mavenLocal = new QueueConfigurationRegistrar() {
            public List<QueueConfiguration> getConfigurations(String repoKey) {
                return List.of(config(QueueCursorType.EVIDENCE, "mvn"));
            }

            public PackageType getPackageType() {
                return PackageType.MAVEN;
            }

            public Set<RepoType> getRepoTypes() {
                return Set.of(RepoType.LOCAL);
            }
        };
        // With isRepoBaseRegistrar false and an override name, the registrar yields one queue
        // under "reg-global" instead of one per repository.
        QueueConfigurationRegistrar global = new QueueConfigurationRegistrar() {
            public List<QueueConfiguration> getConfigurations(String repoKey) {
                return List.of(config(QueueCursorType.EVIDENCE, "global"));
            }

            public boolean isRepoBaseRegistrar() {
                return false;
            }

            public String getOverrideQueueName() {
                return "reg-global";
            }
        };
        // A fresh service built over these registrars and the program's services, separate from
        // the program's own registration; init() builds the queues for the repositories that
        // already exist.
        PersistentQueueRegistrationServiceImpl service = new PersistentQueueRegistrationServiceImpl(
                List.of(all, mavenLocal, global), List.of(), program.bean(RepositoryService.class),
                program.bean(PersistentQueueCursorService.class), program.bean(EventsService.class), cursors);
        service.init();
        assertEquals(Set.of("all"), variants(service, "reg-generic"));
        // Worked result: Maven local gets "all" and "mvn"; generic local gets only "all", since
        // "mvn" is limited to Maven local repositories.
        assertEquals(Set.of("all", "mvn"), variants(service, "reg-maven"));
        // A remote gets its queues under its "-cache" key, never under its own key, and only when
        // it stores artifacts locally.
        assertEquals(Set.of("all"), variants(service, "reg-remote-cache"), "a remote gets its queues on its cache");
        assertEquals(Set.of(), variants(service, "reg-remote"));
        assertEquals(Set.of(), variants(service, "reg-nostore-cache"), "a remote that stores nothing got queues");
        assertEquals(Set.of("global"), variants(service, "reg-global"));
        PersistentQueue generic = service.findQueue("reg-generic", QueueCursorType.EVIDENCE, "all").orElseThrow();
        // Registering a queue also creates a cursor under the queue's name.
        assertNotNull(cursors.cursorForOperator(generic.getName()));

        // The repository must exist in the configuration before the reload announces its creation.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("reg-new", org.talleto.descriptor.repo.RepoType.Generic)), false);
        // One reload carries both a create and a delete. The created repository gains queues, and
        // the deleted one loses its queues and their cursor.
        service.onRepoConfigReload(Map.of(RepoDetailsType.LOCAL, List.of(
                new RepoConfigReload("reg-new", RepoDetailsType.LOCAL, null, ConfigAction.REPO_CREATE, 0L),
                new RepoConfigReload("reg-generic", RepoDetailsType.LOCAL, null, ConfigAction.REPO_DELETE, 0L))));
        assertEquals(Set.of("all"), variants(service, "reg-new"));
        assertEquals(Set.of(), variants(service, "reg-generic"));
        assertNull(cursors.cursorForOperator(generic.getName()), "the cursor of a dropped queue was kept");
    }

    @Test
    void deletedRepositoryTakesItsQueuesAndTheirCursorsAndErrors() throws Exception {
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("gone-local", org.talleto.descriptor.repo.RepoType.Generic)), false);
        PersistentQueue queue = register("gone-local", config(QueueCursorType.INCREMENTAL_INDEX, ""));
        // failBad stays set so that bad.txt fails and leaves exactly one stored error before the
        // repository is removed.
        failBad = true;
        deploy("gone-local", "bad.txt");
        trigger("gone-local", QueueCursorType.INCREMENTAL_INDEX);
        assertEquals(1, errors(queue).size());

        // Removing the repository drops its queues, their cursor and their stored errors. The
        // queue instance the test still holds reports NOT_AVAILABLE when triggered.
        assertFalse(program.bean(InternalRepositoryService.class).removeRepository("gone-local").isError());
        assertTrue(registration.getQueues("gone-local", QueueCursorType.INCREMENTAL_INDEX).isEmpty());
        assertNull(cursors.cursorForOperator(queue.getName()));
        assertTrue(errors(queue).isEmpty());
        assertEquals(PersistentQueue.TriggerResult.NOT_AVAILABLE, queue.trigger(), "the dropped queue still runs");
    }

    @Test
    void periodicJobTriggersTheQueuesNotTriggeredForLongOrWithErrors() throws Exception {
        // The periodic trigger job is scheduled by the program at startup.
        assertTrue(program.bean(TaskService.class).hasActiveTasks(task -> task.getType() == PersistentQueueTriggerJob.class));
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("timed-local", org.talleto.descriptor.repo.RepoType.Generic),
                LocalRepoConfig.create("quiet-local", org.talleto.descriptor.repo.RepoType.Generic)), false);
        register("timed-local", config(QueueCursorType.INCREMENTAL_INDEX, ""));
        register("quiet-local", config(QueueCursorType.INCREMENTAL_INDEX, ""));
        deploy("timed-local", "a.txt");
        // A newly registered queue is due at once, so the first job run handles a.txt.
        runJob();
        waitUntil(() -> handled.contains("timed-local/a.txt"));

        // failBad is set only for these two direct triggers. timed-local gets an error for
        // bad.txt, and quiet-local is triggered with nothing to handle, which marks both as just
        // triggered.
        failBad = true;
        deploy("timed-local", "bad.txt");
        trigger("timed-local", QueueCursorType.INCREMENTAL_INDEX);
        trigger("quiet-local", QueueCursorType.INCREMENTAL_INDEX);
        // Cleared before the job runs, so a retry of bad.txt succeeds and shows up in handled.
        failBad = false;
        deploy("quiet-local", "q.txt");
        runJob();
        // Right after a trigger, neither queue is due, even though quiet-local now has a new
        // event.
        assertFalse(handled.contains("timed-local/bad.txt") || handled.contains("quiet-local/q.txt"), "triggered again at once");
        try {
            // Three minutes on, the queue with an error is due but the queue without errors is not
            // yet. Each setClock offsets from real time, so the later nine minutes do not add to
            // these three.
            ClockUtils.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(3)));
            runJob();
            assertTrue(handled.contains("timed-local/bad.txt"), "the queue with errors was not triggered");
            assertFalse(handled.contains("quiet-local/q.txt"), "a queue without errors was triggered before its time");
            ClockUtils.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(9)));
            runJob();
            assertTrue(handled.contains("quiet-local/q.txt"));
        } finally {
            ClockUtils.setClock(Clock.systemUTC());
        }
    }

    @Test
    void constantQueueStateIsReadAndResetToTheFirstEventAfterATime() throws Exception {
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("const-local", org.talleto.descriptor.repo.RepoType.Generic)), false);
        QueueConfiguration configuration = config(QueueCursorType.FEDERATION_SERVICE, "");
        PersistentQueue constant = new GlobalPersistentQueueImpl(configuration, "const-global");
        registration.register("const-global", configuration, constant);
        // Lookup is by cursor type name and accepts lower case as well as upper case (see the last
        // line of this test). A fresh cursor has no status yet.
        assertNull(registration.getConstantQueueState("federation_service"), "a new cursor has no status");
        assertThrows(BadRequestException.class, () -> registration.getConstantQueueState("no_such_type"));
        // An unknown name, and a cursor type without a constant queue, are both rejected with
        // BadRequestException.
        assertThrows(BadRequestException.class, () -> registration.getConstantQueueState("GC"), "GC has no constant queue");

        deploy("const-local", "one.txt");
        // The 5 ms sleeps on both sides place one.txt's event before `between` and two.txt's event
        // after it, even on a millisecond clock.
        Thread.sleep(5);
        long between = System.currentTimeMillis();
        Thread.sleep(5);
        deploy("const-local", "two.txt");
        long twoId = program.bean(EventsService.class).getLastEventLogId();
        // Setting the queue by time moves its marker to the first event after `between`, which is
        // two.txt, the latest event, and stores the given status.
        registration.updateConstantQueue(QueueCursorType.FEDERATION_SERVICE, NodeEventCursorStatus.PENDING_FS, between);
        NodeEventCursor cursor = cursors.cursorForOperator(constant.getName());
        assertEquals(twoId, cursor.getEventMarker());
        assertEquals(NodeEventCursorStatus.PENDING_FS, cursor.getStatus());

        // With a time a minute in the future, no event follows it, so only the status changes and
        // the marker stays on two.txt.
        registration.updateConstantQueue(QueueCursorType.FEDERATION_SERVICE, NodeEventCursorStatus.OUT_OF_SYNC,
                System.currentTimeMillis() + 60_000);
        cursor = cursors.cursorForOperator(constant.getName());
        assertEquals(twoId, cursor.getEventMarker(), "no event after the time, yet the marker moved");
        assertEquals(NodeEventCursorStatus.OUT_OF_SYNC, cursor.getStatus());
        // updateConstantQueueStatus changes the status alone, which the case-insensitive lookup
        // then reads back.
        registration.updateConstantQueueStatus(QueueCursorType.FEDERATION_SERVICE, NodeEventCursorStatus.HEALTHY);
        assertEquals(NodeEventCursorStatus.HEALTHY, registration.getConstantQueueState("FEDERATION_SERVICE"));
    }

    @Test
    void queueIsResetAndCopiedToANewVariantWithItsCursor() throws Exception {
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("copy-local", org.talleto.descriptor.repo.RepoType.Generic)), false);
        PersistentQueue original = register("copy-local", config(QueueCursorType.FEDERATED_REPLICATION, "member-a"));
        deploy("copy-local", "first.txt");
        trigger("copy-local", QueueCursorType.FEDERATED_REPLICATION);
        // After the trigger, the original's cursor stands on the latest event, first.txt.
        long marker = cursors.cursorForOperator(original.getName()).getEventMarker();
        assertEquals(program.bean(EventsService.class).getLastEventLogId(), marker);

        List<String> copied = new CopyOnWriteArrayList<>();
        QueueEventImplementor implementor = (events, key) -> events.forEach(event -> copied.add(event.getPath()));
        // The copy gets its own handler and starts from the original's marker, so only events
        // after first.txt reach it.
        registration.copyQueue("copy-local", "member-a", "member-b", QueueCursorType.FEDERATED_REPLICATION, implementor);
        PersistentQueue copy = registration.findQueue("copy-local", QueueCursorType.FEDERATED_REPLICATION, "member-b")
                .orElseThrow();
        assertEquals(marker, cursors.cursorForOperator(copy.getName()).getEventMarker());
        deploy("copy-local", "second.txt");
        assertEquals(PersistentQueue.TriggerResult.FINISHED_ALL, copy.trigger());
        assertEquals(List.of("copy-local/second.txt"), copied, "the copy did not go on from the copied cursor");
        // Copying onto an existing variant adds no queue, so two queues remain; copying from a
        // variant that does not exist throws IllegalStateException.
        registration.copyQueue("copy-local", "member-a", "member-b", QueueCursorType.FEDERATED_REPLICATION, implementor);
        assertEquals(2, registration.getQueues("copy-local", QueueCursorType.FEDERATED_REPLICATION).size());
        assertThrows(IllegalStateException.class, () -> registration.copyQueue("copy-local", "member-x", "member-y",
                QueueCursorType.FEDERATED_REPLICATION, implementor));

        // Reset moves the cursor to the latest event id. Resetting a variant that does not exist
        // returns without throwing.
        registration.resetQueueIfExist("copy-local", QueueCursorType.FEDERATED_REPLICATION, "member-a");
        assertEquals(program.bean(EventsService.class).getLastEventLogId(),
                cursors.cursorForOperator(original.getName()).getEventMarker(), "not reset to the latest event");
        registration.resetQueueIfExist("copy-local", QueueCursorType.FEDERATED_REPLICATION, "member-z");
    }

    /**
     * Builds a generic remote whose URL is only a value. storeLocally decides whether the remote
     * gets a "-cache" key with queues.
     */
    static RemoteRepoConfig remote(String key, boolean storeLocally) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(org.talleto.descriptor.repo.RepoType.Generic);
        remote.getRepoTypeConfig().setUrl("http://localhost:1/" + key);
        remote.getRepoTypeConfig().setStoreArtifactsLocally(storeLocally);
        return remote;
    }

    /**
     * Returns the variants of the EVIDENCE queues on a key as a set, so order does not matter.
     */
    static Set<String> variants(PersistentQueueRegistrationServiceImpl service, String key) {
        return service.getQueues(key, QueueCursorType.EVIDENCE).stream()
                .map(queue -> queue.getQueueConfiguration().getVariant())
                .collect(java.util.stream.Collectors.toSet());
    }

    static List<?> errors(PersistentQueue queue) {
        // Reads at most 10 stored errors, keyed by the queue's cursor type name and its queue
        // name.
        return program.bean(NodeEventsErrorsStorageService.class).getErrors(
                queue.getQueueConfiguration().getCursorType().name(), queue.getName(), 10);
    }

    static void deploy(String repoKey, String path) {
        assertFalse(program.bean(InternalRepositoryService.class).deploy(RepoPathFactory.create(repoKey, path),
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
    }

    static void trigger(String repoKey, QueueCursorType type) throws InterruptedException {
        program.bean(QueueTriggeringService.class).triggerQueues(repoKey, type);
        waitForTriggers();
    }

    static void runJob() throws Exception {
        // Runs the trigger job once by hand and expects null back, then waits for the triggers it
        // enqueued.
        assertNull(ManualJobRun.run(program, PersistentQueueTriggerJob.class));
        waitForTriggers();
    }

    static void waitForTriggers() throws InterruptedException {
        WorkQueue<WorkItem> triggering = program.bean(AsyncWorkQueueServiceImpl.class)
                .getWorkQueue(PersistentQueueWorkQueueInfoConfig.PERSISTENT_QUEUE_TRIGGERING_WQ_NAME);
        // The triggering work queue is idle when nothing is queued and every worker permit has
        // been returned; until then a trigger is pending or running.
        waitUntil(() -> triggering.getQueueSize() == 0
                && triggering.availablePermits() == triggering.getMaxNumberOfWorkers());
    }

    /**
     * Polls every 20 ms for up to 120 s, then asserts once more, so a timeout fails with "timed
     * out".
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
