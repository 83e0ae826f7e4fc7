/*
 * Starts the program with the activation job switched on in its properties and checks that the job
 * stays off on this server while the statuses read the server as ready. The job check asks the
 * task service for an active task of the job's type, then runs the job by hand and reads the
 * central config flag it governs. The status check reads the local and cluster status, then forces
 * the flag through a config save and reads the local status again.
 */
package org.talleto.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus.NodeStatus;
import org.talleto.lock.job.NativeDbLocksActivationJob;
import org.talleto.lock.service.NativeDbLocksActivationService;
import org.talleto.schedule.TaskService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * Native database locks activation on the started program, a self-hosted single server on PostgreSQL: the
 * activation job (switched on) is not scheduled and changes nothing when run, as activation is for the cloud
 * service only; the statuses it rests on read this server as ready, and in use once the flag is set.
 */
class NativeDbLocksActivationTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.dbLockNativeActivationJobEnabled=true\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin(); // a manual job run is recorded with its user
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void activationJobIsNotScheduledOnASelfHostedServerAndItsRunChangesNothing() throws Exception {
        // Despite the property, no active task has the job's class as its type.
        assertFalse(program.bean(TaskService.class).hasActiveTasks(task -> task.getType() == NativeDbLocksActivationJob.class));
        assertNull(ManualJobRun.run(program, NativeDbLocksActivationJob.class));
        // After the manual run, the force flag in the central config is still false.
        assertFalse(program.bean(CentralConfigService.class).<CentralConfigDescriptor>getDescriptor()
                .isForceNativeDbLocksMechanismInAutoMode());
    }

    @Test
    void thisServerIsReadyForNativeLocksAndInUseOnceForced() {
        NativeDbLocksActivationService service = program.bean(NativeDbLocksActivationService.class);
        ArtifactoryContext context = ContextHelper.get();
        assertEquals(NativeDbLocksMechanismStatus.READY_NOT_IN_USE, service.resolveLocalStatus());
        // The cluster status holds a single NodeStatus, keyed by this program's server id.
        ClusterNativeDbLocksMechanismStatus cluster = service.resolveClusterStatus(context);
        assertEquals(List.of(new NodeStatus(context.getServerId(), NativeDbLocksMechanismStatus.READY_NOT_IN_USE)),
                cluster.nodes());
        // With every listed node ready and not in use, allReadyNotInUse is true.
        assertTrue(cluster.allReadyNotInUse());

        CentralConfigService configs = program.bean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = configs.getMutableDescriptor();
        // Setting the force flag and saving it through the config service moves the local status
        // from READY_NOT_IN_USE to IN_USE.
        descriptor.setForceNativeDbLocksMechanismInAutoMode(true);
        configs.saveEditedDescriptorAndReload(descriptor);
        assertEquals(NativeDbLocksMechanismStatus.IN_USE, service.resolveLocalStatus());
    }
}
