/*
 * Wires the asynchronous work-queue service into Spring and declares the named queues it may
 * create. Every WorkQueueInfo bean is collected into the service. The service creates a queue
 * lazily on first use of that name and gets its conflicts guard from the shared provider, keyed by
 * the queue key. The session service lets callers defer a task by attaching it to the current
 * storage session, and the service runs the task at once when no session exists. Once the context
 * is built, onContextCreated starts the periodic cleanup job, which can be scheduled only once.
 */
package org.talleto.workqueue;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.ConstantValues;
import org.talleto.concurrent.ArtifactoryRunnable;
import org.talleto.mbean.MBeanRegistrationService;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.fs.session.StorageSession;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ArtifactoryWorkQueueConfig implements ContextCreationListener {

    private final WorkQueueConflictsGuardProvider defaultConflictsGuardProvider;

    public ArtifactoryWorkQueueConfig(@Nonnull AddonsManager addonsManager) {
        // Looks up the HA addon on every call, which happens once per queue creation; the info
        // argument is ignored, and the key may be a custom-executor key rather than the plain
        // queue name.
        defaultConflictsGuardProvider = (key, info) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(key);
    }

    @Bean
    public WorkQueueSessionService workQueueSessionService() {
        // Returning false tells execute there is no session to defer to, so it runs the task
        // immediately, or throws WorkQueueException if the caller required a session.
        return callback -> {
            StorageSession session = StorageSessionHolder.getSession();
            if (session != null) {
                // A single resource per session collects every callback registered during that
                // session.
                WorkQueueSessionResource resource = session.getOrCreateResource(WorkQueueSessionResource.class);
                resource.addCallback(callback);
                return true;
            } else {
                return false;
            }
        };
    }

    /**
     * Spring injects all WorkQueueInfo beans; the constructor rejects two with the same name, and
     * a non-positive job interval leaves the service without a scheduler.
     */
    @Bean
    public AsyncWorkQueueService workQueueService(@Nonnull List<WorkQueueInfo> workQueueInfos,
            @Nonnull AsyncExecutor defaultExecutor,
            @Nonnull List<RemoveWorkQueuePredicate> removeWorkQueuePredicates,
            @Nonnull MBeanRegistrationService mBeanRegistrationService,
            @Nonnull WorkQueueSessionService workQueueSessionService,
            @Nonnull List<WorkQueueCustomizer<?>> workQueueCustomizers) {
        // When the job is disabled the service schedules no cleanup job.
        return new AsyncWorkQueueServiceImpl(workQueueSessionService, workQueueInfos, defaultExecutor,
                removeWorkQueuePredicates, mBeanRegistrationService, ConstantValues.workQueueMaxExecutionSec.getInt(),
                ConstantValues.workQueueSyncExecutionTimeoutSec.getInt(),
                ConstantValues.workQueueDoJobIntervalSecs.getInt(),
                workQueueCustomizers, ConstantValues.workQueueJobEnabled.getBoolean()
        );
    }

    @Override
    public void onContextCreated() {
        // Create cleanup job after the context has been created
        ArtifactoryContext context = ContextHelper.get();
        AsyncWorkQueueService workQueueService = ContextHelper.get().beanForType(AsyncWorkQueueService.class);
        // Throws if the interval disabled the scheduler or a job was already scheduled; the
        // decorator makes clean() run with this context and a system authentication token.
        workQueueService.scheduleWorkQueueCleanupJob(
                delegate -> new ArtifactoryRunnable(
                        delegate,
                        context,
                        new SystemAuthenticationToken()));
    }

    @Bean
    public WorkQueueInfo mavenMetadataWorkQueueInfo() {
        // The name is what execute callers pass to find this queue; the worker count applies
        // unless a custom executor supplies its own.
        return new WorkQueueInfo(ConstantValues.mvnMetadataCalculationWorkers.getInt(), "Maven Metadata",
                defaultConflictsGuardProvider);
    }

    @Bean
    public WorkQueueInfo mavenPluginsMetadataWorkQueueInfo() {
        return new WorkQueueInfo(ConstantValues.mvnMetadataPluginCalculationWorkers.getInt(), "Maven Plugin Metadata",
                defaultConflictsGuardProvider);
    }

    @Bean
    public WorkQueueInfo buildRetentionWorkQueueInfo() {
        return new WorkQueueInfo(ConstantValues.buildRetentionWorkers.getInt(), "Build Retention Job",
                defaultConflictsGuardProvider);
    }

    @Bean
    public WorkQueueInfo sha2MigrationWorkQueueInfo() {
        return new WorkQueueInfo(ConstantValues.sha2MigrationJobQueueWorkers.getInt(), "SHA256 Migration",
                defaultConflictsGuardProvider);
    }

    @Bean
    public WorkQueueInfo deletePathItemWorkQueueInfo() {
        return new WorkQueueInfo(ConstantValues.asyncDeleteWorkers.getInt(), "AsyncDeletePathItem",
                defaultConflictsGuardProvider);
    }

}
