/*
 * Runs as a repeating system job that, on Cloud (AOL) instances only, turns on the
 * forceNativeDbLocksMechanismInAutoMode flag in the central configuration once the whole cluster
 * is ready, then cancels its own schedule. Each run passes four gates in order: the local node's
 * status, the infrastructure checks of NativeDbLocksActivationService, the per-node statuses from
 * its cluster fan-out, and finally the config write. A failed gate either ends the run so the next
 * tick retries or, when the local node no longer needs activation, cancels the job. Exceptions are
 * logged and leave the schedule in place.
 */
package org.talleto.lock.job;

import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus;
import org.talleto.lock.NativeDbLocksMechanismStatus;
import org.talleto.lock.service.NativeDbLocksActivationService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throttling.qrl.service.QueryRateLimiterServiceImpl;
import org.talleto.util.AolUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This job checks the readiness of the infrastructure for activating native DB locks in AUTO mode
 * (Cloud only). If everything is ready, the forceNativeDbLocksMechanismInAutoMode flag is set to true
 * and the job unschedules itself.
 * <p>
 * The job calls {@link NativeDbLocksActivationService#isClusterInfrastructureReadyForActivation(ArtifactoryContext)}
 * and, before activating native locks, cluster-wide mechanism status via
 * {@link NativeDbLocksActivationService#resolveClusterStatus(ArtifactoryContext)}.
 */
@Slf4j
@JobCommand(
        jobName = JobName.NATIVE_DB_LOCKS_ACTIVATION,
        singleton = true,
        allowedAffinity = false,
        description = "Activate native DB locks in AUTO mode when cluster is ready",
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        monitored = true
)
public class NativeDbLocksActivationJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        // The AOL check is repeated here as well as in the scheduler, so a run on a self-hosted
        // instance returns without touching configuration or the schedule.
        if (!AolUtils.isAol()) {
            log.debug("Skipping native DB locks auto-activation scheduling on self-hosted");
            return;
        }
        // The work runs inside QueryRateLimiterServiceImpl.withQueryRateLimiter with the SYSTEM
        // limiter type rather than being called directly.
        QueryRateLimiterServiceImpl.withQueryRateLimiter(QueryRateLimiterType.SYSTEM, this::executeInternal);
    }

    private void executeInternal() {
        // Beans are looked up from the context returned by ContextHelper.get(). When it is null
        // the run just returns and leaves the schedule intact, so a later run can try again.
        final ArtifactoryContext context = ContextHelper.get();
        if (context == null) {
            log.warn("Context is not bound, skipping native DB locks activation job run");
            return;
        }
        log.info("Initializing job to activate native locks");

        try {
            CentralConfigService centralConfigService = context.beanForType(CentralConfigService.class);
            NativeDbLocksActivationService statusService = context.beanForType(NativeDbLocksActivationService.class);

            NativeDbLocksMechanismStatus localStatus = statusService.resolveLocalStatus();
            // Any local status other than READY_NOT_IN_USE leaves nothing to activate on this
            // node, so the job cancels itself instead of retrying. Examples are IN_USE after the
            // flag was saved, or NOT_SUPPORTED on a non-PostgreSQL database.
            if (localStatus != NativeDbLocksMechanismStatus.READY_NOT_IN_USE) {
                log.info("Native DB locks auto-activation is no longer needed, unscheduling job");
                unscheduleActivationJob();
                return;
            }

            if (!statusService.isClusterInfrastructureReadyForActivation(context)) {
                // Infrastructure that is not ready is treated as transient. The run returns
                // without cancelling, so the next scheduled tick checks again.
                log.info("Cluster infrastructure is not ready for native DB locks activation, will retry");
                return;
            }

            ClusterNativeDbLocksMechanismStatus clusterStatus = statusService.resolveClusterStatus(context);

            // Activation waits until the cluster status reports allReadyNotInUse. Otherwise the
            // node statuses are logged and the next run tries again.
            if (!clusterStatus.allReadyNotInUse()) {
                logClusterActivationDeferred(clusterStatus);
                return;
            }

            // The flag is written before the job cancels itself. A failure while saving throws
            // into the catch below, and the job stays scheduled for another attempt.
            activateNativeLocks(centralConfigService);
            unscheduleActivationJob();
        } catch (Exception e) {
            log.error("Failed to activate native DB locks in AUTO mode, will retry on next run", e);
        }
    }

    /**
     * Logs why activation is deferred: the status of each node and any unreachable peers.
     */
    private void logClusterActivationDeferred(ClusterNativeDbLocksMechanismStatus clusterStatus) {
        // Builds a comma-separated list such as node1=READY_NOT_IN_USE, node2=IN_USE. Unreachable
        // peer ids are appended only when there are any.
        String nodeStatuses = clusterStatus.nodes().stream()
                .map(node -> node.nodeId() + "=" + node.status())
                .collect(Collectors.joining(", "));
        if (clusterStatus.unreachableNodeIds().isEmpty()) {
            log.info("Deferring native DB locks activation: node statuses=[{}]", nodeStatuses);
        } else {
            log.info("Deferring native DB locks activation: node statuses=[{}], unreachable peers=[{}]",
                    nodeStatuses, String.join(", ", clusterStatus.unreachableNodeIds()));
        }
    }

    private void activateNativeLocks(CentralConfigService centralConfigService) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        // When the flag is already set, this returns without saving, so a repeated run does not
        // reload the configuration. The caller still cancels the job afterwards.
        if (descriptor.isForceNativeDbLocksMechanismInAutoMode()) {
            log.info("Native DB locks in AUTO mode are already activated");
            return;
        }
        descriptor.setForceNativeDbLocksMechanismInAutoMode(true);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        log.info("Activated native DB locks in AUTO mode");
    }

    private void unscheduleActivationJob() {
        // Delegates to the inherited cancelMyself, so both cancel paths in executeInternal share
        // one call site.
        cancelMyself();
    }
}
