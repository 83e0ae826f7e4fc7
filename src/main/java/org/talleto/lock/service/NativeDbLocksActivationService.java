/*
 * Decides whether native DB locks can be switched on in AUTO mode. resolveLocalStatus maps the
 * configured locking mechanism, the database type and the central-config force flag to a status.
 * resolveClusterStatus joins that local status with statuses fetched from other running HA members
 * over an HTTP GET fan-out. isClusterInfrastructureReadyForActivation gates on context readiness,
 * conversions, server state, heartbeat, version and HA-Authentication. The only field is the
 * central config service used to read the force flag; other collaborators are looked up from the
 * context passed to each call. Peers that do not answer properly are recorded as unreachable
 * rather than given a status.
 */
package org.talleto.lock.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ConverterManager;
import org.talleto.descriptor.addon.ha.lock.DbLockingMechanism;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus.NodeStatus;
import org.talleto.lock.NativeDbLocksMechanismStatus;
import org.talleto.lock.NativeDbLocksMechanismStatusNode;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.version.VersionProvider;
import org.jfrog.storage.DbType;
import org.springframework.stereotype.Service;

/**
 * Resolves the readiness of the instance for activating native DB locks in AUTO mode (Cloud only).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NativeDbLocksActivationService {

    /**
     * Relative path requested on each peer during the fan-out. The peer's answer is read as a
     * NativeDbLocksMechanismStatusNode.
     */
    public static final String PEER_FAN_OUT_NATIVE_LOCKS_STATUS_URI = "/api/system/locks/type/local";

    private final CentralConfigService centralConfigService;

    /**
     * Resolves the local native DB locks mechanism status for the given instance.
     *
     * @return mechanism status; NOT_SUPPORTED if the database is not PostgreSQL
     */
    public NativeDbLocksMechanismStatus resolveLocalStatus() {
        // The checks run in a fixed order. The table-based mechanism is tested before the database
        // type, so it yields SUPPORTED_NOT_READY even when the database is not PostgreSQL.
        DbLockingMechanism mechanism = DbLockingMechanism.get();
        if (mechanism == DbLockingMechanism.JFROG_TABLE_BASED) {
            return NativeDbLocksMechanismStatus.SUPPORTED_NOT_READY;
        }
        if (ArtifactoryHome.get().getDBProperties().getDbType() != DbType.POSTGRESQL) {
            return NativeDbLocksMechanismStatus.NOT_SUPPORTED;
        }
        // On PostgreSQL, NATIVE is always IN_USE, while AUTO is IN_USE only once the force flag is
        // saved. AUTO without the flag, or any other mechanism value, falls through to
        // READY_NOT_IN_USE.
        if (mechanism == DbLockingMechanism.NATIVE) {
            return NativeDbLocksMechanismStatus.IN_USE;
        }
        if (mechanism == DbLockingMechanism.AUTO && centralConfigService.<CentralConfigDescriptor>getDescriptor().isForceNativeDbLocksMechanismInAutoMode()) {
            return NativeDbLocksMechanismStatus.IN_USE;
        }
        return NativeDbLocksMechanismStatus.READY_NOT_IN_USE;
    }

    /**
     * Resolves the cluster-wide native DB locks mechanism status.
     */
    public ClusterNativeDbLocksMechanismStatus resolveClusterStatus(ArtifactoryContext context) {
        // The local node always comes first and carries this server's id from the context, while
        // peers carry the id from their own response.
        var localNodeStatus = resolveLocalStatus();
        var localNode = new NodeStatus(context.getServerId(), localNodeStatus);

        AddonsManager addonsManager = context.beanForType(AddonsManager.class);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // Peers are queried only in HA mode without HA-Authentication. In every other case the
        // result holds just the local node and no unreachable ids.
        boolean fanOutToPeers = haAddon != null && haAddon.isHaEnabled() && !haAddon.isHaAuthentication();

        PeerNativeStatusFanOut peerFanOutStatus = fanOutToPeers ? fanOutNativeStatusToPeers(context, haAddon) : PeerNativeStatusFanOut.none();
        // Stream.toList gives an unmodifiable list: the local node followed by responding peers in
        // the order of the peer list.
        List<NodeStatus> nodeStatuses = Stream.concat(Stream.of(localNode), peerFanOutStatus.peerStatuses().stream()).toList();
        return new ClusterNativeDbLocksMechanismStatus(nodeStatuses, peerFanOutStatus.unreachableNodeIds());
    }

    /**
     * Checks whether the cluster infrastructure is ready for native locks activation:
     * local context is ready, no cluster member is converting, local converters are done,
     * all registered servers are RUNNING with a fresh heartbeat and match the current running version,
     * and HA-Authentication mode is not preventing peer status verification.
     *
     * @param context the current Artifactory context
     * @return true if the infrastructure is ready for activation
     */
    public boolean isClusterInfrastructureReadyForActivation(ArtifactoryContext context) {
        if (!isClusterInfrastructureReady(context)) {
            return false;
        }

        // Peer status can't be verified in HA-Authentication mode, so defer activation.
        AddonsManager addonsManager = context.beanForType(AddonsManager.class);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // This deferral pairs with resolveClusterStatus, which skips the fan-out in this mode.
        // Without it, a cluster status holding only the local node could pass while peers are
        // unchecked.
        if (haAddon != null && haAddon.isHaEnabled() && haAddon.isHaAuthentication()) {
            log.warn("Cannot verify peer native locks status in HA-Authentication mode; deferring activation");
            return false;
        }

        return true;
    }

    private boolean isClusterInfrastructureReady(ArtifactoryContext context) {
        // Checks stop at the first failure and return false so the job retries later. Only a
        // missing version provider returns without a log line.
        if (context == null) {
            log.info("Native DB locks activation deferred: Artifactory context is not bound");
            return false;
        }

        // Wait until the local context is fully ready
        if (!context.isReady()) {
            log.info("Native DB locks activation deferred: Artifactory context is not ready");
            return false;
        }

        ArtifactoryServersCommonService serversService = context.beanForType(ArtifactoryServersCommonService.class);
        if (serversService.isConversionRunning()) {
            log.info("Native DB locks activation deferred: cluster member(s) still converting");
            return false;
        }

        ConverterManager converterManager = context.getConverterManager();
        // A null converter manager is treated as not converting. This local check runs after the
        // servers-service conversion check.
        if (converterManager != null && converterManager.isConverting()) {
            log.debug("Native DB locks activation deferred: local converters still running on this node");
            return false;
        }

        VersionProvider versionProvider = context.getVersionProvider();
        if (versionProvider == null) {
            return false;
        }
        if (versionProvider.getRunningServiceVersion() == null) {
            log.info("Native DB locks activation deferred: running service version is not available");
            return false;
        }
        // Every registered server is compared against this version name, so it is read once here.
        String runningVersion = versionProvider.getRunningServiceVersion().getVersionName();

        List<ArtifactoryServer> servers = serversService.getAllArtifactoryServers(false);
        // An empty server list defers activation rather than counting as a cluster with nothing to
        // wait for.
        if (servers.isEmpty()) {
            log.info("Native DB locks activation deferred: no Artifactory servers registered");
            return false;
        }

        // The loop stops at the first server that is not RUNNING, has a stale heartbeat or reports
        // another version, so only that server's reason is logged.
        for (ArtifactoryServer server : servers) {
            if (!isRunningMemberWithVersion(server, runningVersion)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queries each other running HA member for its local native locks mechanism status. A peer that does not
     * return exactly one valid response is counted as unreachable.
     */
    private PeerNativeStatusFanOut fanOutNativeStatusToPeers(ArtifactoryContext context, HaAddon haAddon) {
        ArtifactoryServersCommonService serversService = context.beanForType(ArtifactoryServersCommonService.class);
        // Peers come from getOtherRunningHaMembersWithOutCache. With none, the empty fan-out is
        // returned and nothing is logged.
        List<ArtifactoryServer> peers = serversService.getOtherRunningHaMembersWithOutCache();
        if (peers.isEmpty()) {
            return PeerNativeStatusFanOut.none();
        }

        List<NodeStatus> peerStatuses = new ArrayList<>();
        List<String> unreachableNodeIds = new ArrayList<>();
        // Each peer is asked separately so that each reply can be tied to it. A bad reply marks
        // only that peer unreachable.
        for (ArtifactoryServer peer : peers) {
            collectPeerNativeStatus(haAddon, peer, peerStatuses, unreachableNodeIds);
        }

        logPeerFanOutResult(peers.size(), peerStatuses.size(), unreachableNodeIds);
        return new PeerNativeStatusFanOut(peerStatuses, unreachableNodeIds);
    }

    private void collectPeerNativeStatus(HaAddon haAddon, ArtifactoryServer peer,
            List<NodeStatus> peerStatuses, List<String> unreachableNodeIds) {
        String peerId = peer.getServerId();
        // propagateGetRequest gets a one-element list, so exactly one response is expected. Zero
        // responses, or more than one, mark the peer unreachable.
        List<NativeDbLocksMechanismStatusNode> responses = haAddon.propagateGetRequest(
                List.of(peer),
                PEER_FAN_OUT_NATIVE_LOCKS_STATUS_URI,
                "getLocalNativeLocksMechanismStatus",
                NativeDbLocksMechanismStatusNode.class);
        if (responses.size() != 1) {
            log.info("Native locks mechanism status fan-out: peer {} unreachable (expected 1 response, got {})", peerId, responses.size());
            unreachableNodeIds.add(peerId);
            return;
        }

        NativeDbLocksMechanismStatusNode response = responses.getFirst();
        // A null response, or one without a node id, cannot be placed in the node list, so it is
        // treated like no answer.
        if (response == null || response.getNodeId() == null) {
            log.info("Native locks mechanism status fan-out: peer {} unreachable (missing node id in response)", peerId);
            unreachableNodeIds.add(peerId);
            return;
        }

        // A status string that fromName does not map gives null. The peer is then also counted as
        // unreachable, logged only at debug level.
        NativeDbLocksMechanismStatus peerStatus = NativeDbLocksMechanismStatus.fromName(response.getStatus());
        if (peerStatus == null) {
            log.debug("Native locks mechanism status fan-out: peer {} unreachable (invalid status '{}')",
                    peerId, response.getStatus());
            unreachableNodeIds.add(peerId);
            return;
        }

        // The stored id is the one the peer reports, not the id from the server record used to
        // send the request.
        peerStatuses.add(new NodeStatus(response.getNodeId(), peerStatus));
    }

    private void logPeerFanOutResult(int peerTotal, int responded, List<String> unreachableNodeIds) {
        // Example: 3 peers with 2 valid answers and 1 unreachable log a warning showing 2/3 and
        // that id. All answering logs at info level; none answering uses its own warning text.
        if (unreachableNodeIds.isEmpty()) {
            log.info("Native locks mechanism status fan-out: {}/{} peers responded (all ok)", responded, peerTotal);
        } else if (responded == 0) {
            log.warn("Native locks mechanism status fan-out: 0/{} peers responded, unreachable node ids={}",
                    peerTotal, unreachableNodeIds);
        } else {
            log.warn("Native locks mechanism status fan-out: {}/{} peers responded, unreachable node ids={}",
                    responded, peerTotal, unreachableNodeIds);
        }
    }

    private boolean isRunningMemberWithVersion(ArtifactoryServer server, String runningVersion) {
        // A server passes only if it is RUNNING, passes hasHeartbeat, and reports exactly the
        // running version string. Each failure logs its own reason.
        if (server.getServerState() != ArtifactoryServerState.RUNNING) {
            log.info("Native DB locks activation deferred: server {} is not RUNNING (state={})",
                    server.getServerId(), server.getServerState());
            return false;
        }
        if (!ArtifactoryServersCommonService.hasHeartbeat.test(server)) {
            log.info("Native DB locks activation deferred: server {} has a stale heartbeat", server.getServerId());
            return false;
        }
        // runningVersion is the receiver of equals, so a server with no recorded version simply
        // fails the comparison.
        if (!runningVersion.equals(server.getArtifactoryVersion())) {
            log.info("Native DB locks activation deferred: server {} version mismatch (expected={}, actual={})",
                    server.getServerId(), runningVersion, server.getArtifactoryVersion());
            return false;
        }
        return true;
    }

    /**
     * Holds the fan-out result: peers that answered with a valid status, and ids of those that did
     * not.
     */
    private record PeerNativeStatusFanOut(List<NodeStatus> peerStatuses,
                                          List<String> unreachableNodeIds) {

        private static PeerNativeStatusFanOut none() {
            // Both lists are immutable and empty. This result is used when the fan-out is skipped
            // and when there are no other running members.
            return new PeerNativeStatusFanOut(List.of(), List.of());
        }
    }
}
