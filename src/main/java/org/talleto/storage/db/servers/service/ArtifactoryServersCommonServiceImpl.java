/*
 * Keeps this server's row in the artifactory_servers table current and holds a shared snapshot of
 * all rows that the cached getters filter. Two fields are shared between the Spring thread and the
 * heartbeat thread: the state and the snapshot. Writers replace the snapshot as a whole list and
 * never change it in place. start must run before the getters return anything, because the
 * snapshot stays empty until then. The uncached getters query the table on every call, and every
 * SQL failure surfaces as a StorageException.
 */
package org.talleto.storage.db.servers.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.spring.ContextReadinessListener;
import org.talleto.spring.StateChangeListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerInfo;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.version.CompoundVersionDetails;
import org.talleto.version.VersionProvider;

/**
 * The servers table. This server registers itself when the bean is created (STARTING, with its version),
 * moves to RUNNING when the program is ready (then the {@link StateChangeListener} beans are told), beats its
 * heartbeat every third of the stale-heartbeat interval (registering again if its row was removed) and leaves
 * the table when it stops. Each beat reads
 * the table again and publishes a {@link ServersUpdatedEvent} when servers came, went or changed state.
 */
@Slf4j
@Service
public class ArtifactoryServersCommonServiceImpl implements ArtifactoryServersCommonService, ContextReadinessListener {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final VersionProvider versionProvider;
    private final ApplicationEventPublisher eventPublisher;
    private final ObjectProvider<StateChangeListener> stateChangeListeners;
    /**
     * Read once when the bean is built; every statement uses it to find this server's own row.
     */
    private final String serverId = ArtifactoryHome.get().getServerId();
    /**
     * Written by changeState and read by each beat, which writes it back to the row, so a
     * re-registered row gets the latest state.
     */
    private volatile ArtifactoryServerState state = ArtifactoryServerState.STARTING;
    /**
     * Immutable and sorted by id. Readers take the reference once and filter it, so a refresh that
     * runs at the same time never changes a list a reader is using.
     */
    private volatile List<ArtifactoryServer> servers = List.of();
    private ScheduledExecutorService heartbeat;

    public ArtifactoryServersCommonServiceImpl(ArtifactoryJdbcHelper jdbcHelper, VersionProvider versionProvider,
            ApplicationEventPublisher eventPublisher, ObjectProvider<StateChangeListener> stateChangeListeners) {
        this.jdbcHelper = jdbcHelper;
        this.versionProvider = versionProvider;
        this.eventPublisher = eventPublisher;
        this.stateChangeListeners = stateChangeListeners;
    }

    @PostConstruct
    void start() {
        register();
        servers = load();
        log.info("Registered server {} ({})", serverId, state);
        // Sets the beat period in millis to a third of the stale interval. For example, 30 s gives
        // 30000 / 3 = 10000 ms, so about three beats fit in each stale window. A setting of 0
        // gives 0, and the max raises that to 1 ms.
        long interval = Math.max(1, ConstantValues.haHeartbeatStaleIntervalSecs.getLong() * 1000 / 3);
        // A daemon thread does not keep the JVM running after the context is gone.
        heartbeat = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("heartbeat").factory());
        // With a fixed delay, the next beat starts one interval after the previous one ends, so
        // beats never overlap. The first beat waits one interval because register has just written
        // the heartbeat.
        heartbeat.scheduleWithFixedDelay(this::beat, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void register() {
        CompoundVersionDetails version = versionProvider.getRunningServiceVersion();
        long now = System.currentTimeMillis();
        // The upsert lets a restart with the same server id overwrite the old row instead of
        // failing on the key. The version is stored as null when the provider has none.
        update("INSERT INTO artifactory_servers (server_id, start_time, server_state, artifactory_version, "
                        + "last_heartbeat) VALUES (?, ?, ?, ?, ?) ON CONFLICT (server_id) DO UPDATE SET "
                        + "start_time = EXCLUDED.start_time, server_state = EXCLUDED.server_state, "
                        + "artifactory_version = EXCLUDED.artifactory_version, last_heartbeat = EXCLUDED.last_heartbeat",
                serverId, now, state, version == null ? null : version.getVersionName(), now);
    }

    @Override
    public void onContextReady() {
        changeState(ArtifactoryServerState.RUNNING);
    }

    /**
     * Records this server's new state and tells the {@link StateChangeListener} beans.
     */
    public void changeState(ArtifactoryServerState newState) {
        // The field is set before the row, so a beat that runs after this line also writes the new
        // state.
        state = newState;
        update("UPDATE artifactory_servers SET server_state = ?, last_heartbeat = ? WHERE server_id = ?",
                newState, System.currentTimeMillis(), serverId);
        log.info("Server {} is {}", serverId, newState);
        // Listeners run one after another, in the provider's order, before the refresh. If a
        // listener throws, the exception skips the refresh and reaches the caller.
        stateChangeListeners.orderedStream().forEach(listener -> listener.onStateChange(newState));
        refresh();
    }

    void beat() {
        try {
            // Zero rows updated means this server's row is gone, so register inserts it again with
            // the current state.
            if (update("UPDATE artifactory_servers SET last_heartbeat = ?, server_state = ? WHERE server_id = ?",
                    System.currentTimeMillis(), state, serverId) == 0) {
                register();
            }
            refresh();
        } catch (RuntimeException e) {
            log.warn("Heartbeat of server {} failed: {}", serverId, e.getMessage());
        }
    }

    private void refresh() {
        List<ArtifactoryServer> old = servers;
        List<ArtifactoryServer> now = load();
        servers = now;
        // Membership is the id=state list in id order, so a heartbeat-only change publishes
        // nothing. For example, [a=RUNNING] becoming [a=RUNNING, b=STARTING] publishes an event.
        if (!membership(old).equals(membership(now))) {
            eventPublisher.publishEvent(new ServersUpdatedEvent(this, now));
        }
    }

    private static List<String> membership(List<ArtifactoryServer> servers) {
        return servers.stream().map(server -> server.getServerId() + "=" + server.getServerState()).toList();
    }

    @PreDestroy
    void unregister() {
        if (heartbeat != null) {
            // Beats stop before the delete; a later beat would find no row and register the server
            // again.
            heartbeat.shutdownNow();
        }
        update("DELETE FROM artifactory_servers WHERE server_id = ?", serverId);
        log.info("Server {} left the servers table", serverId);
    }

    @Override
    public ArtifactoryServer getCurrentMember() {
        return getArtifactoryServer(serverId);
    }

    @Override
    public ArtifactoryServer getArtifactoryServer(String id) {
        // Searches only the snapshot, so it returns null for ids added since the last refresh, and
        // for every id before start.
        return servers.stream().filter(server -> server.getServerId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<ArtifactoryServer> getAllArtifactoryServers() {
        return servers;
    }

    @Override
    public List<ArtifactoryServer> getAllArtifactoryServers(boolean useCache) {
        // A fresh read here does not replace the snapshot.
        return useCache ? servers : load();
    }

    @Override
    public List<ArtifactoryServerInfo> getAllArtifactoryServersInfo() {
        // Always queries the table; the snapshot is not used.
        return load().stream()
                .map(server -> new ArtifactoryServerInfo(server.getServerId(), server.getLastHeartbeat())).toList();
    }

    @Override
    public List<ArtifactoryServer> getOtherRunningHaMembers() {
        return others(servers);
    }

    @Override
    public List<ArtifactoryServer> getOtherRunningHaMembersWithOutCache() {
        return others(load());
    }

    @Override
    public List<ArtifactoryServer> getActiveMembers() {
        // Unlike others, this list includes this server. hasHeartbeat compares against the time of
        // this call, not the time of the last load.
        return servers.stream().filter(isRunning.and(hasHeartbeat)).toList();
    }

    @Override
    public boolean isConversionRunning() {
        // Reads the table afresh. A server whose state is CONVERTING but whose heartbeat is stale
        // does not count.
        return load().stream().anyMatch(server -> server.getServerState() == ArtifactoryServerState.CONVERTING
                && hasHeartbeat.test(server));
    }

    private List<ArtifactoryServer> others(List<ArtifactoryServer> all) {
        // Objects.equals compares ids, so a row with a null id is kept rather than throwing.
        return all.stream().filter(server -> !Objects.equals(server.getServerId(), serverId))
                .filter(isRunning.and(hasHeartbeat)).toList();
    }

    private List<ArtifactoryServer> load() {
        // The ORDER BY keeps the membership comparison independent of the table's row order. A
        // state name that is not an enum constant makes valueOf throw IllegalArgumentException.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT server_id, server_state, "
                + "artifactory_version, last_heartbeat FROM artifactory_servers ORDER BY server_id")) {
            List<ArtifactoryServer> result = new ArrayList<>();
            while (rs.next()) {
                result.add(new ArtifactoryServer(rs.getString(1), ArtifactoryServerState.valueOf(rs.getString(2)),
                        rs.getString(3), rs.getLong(4)));
            }
            return List.copyOf(result);
        } catch (SQLException e) {
            throw new StorageException("Could not read the servers table: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the SQLException in the unchecked StorageException and returns the number of rows
     * affected, which beat uses to detect a missing row.
     */
    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not update the servers table: " + e.getMessage(), e);
        }
    }
}
