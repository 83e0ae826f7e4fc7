/*
 * Tests how a started program registers itself in the servers table and keeps it up to date
 * through its heartbeat. It checks the version and state written at start, how other servers' rows
 * are read by heartbeat age and by state, that only a heartbeat with changes publishes an update
 * event, and that a missing own row is written again. Two nested components collect the state
 * changes and the update events into static lists that the tests read.
 */
package org.talleto.storage.db.servers.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.spring.StateChangeListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;
import org.talleto.version.VersionProvider;

class ArtifactoryServersCommonServiceImplTest {
    /**
     * Static lists because the recorder components, not the test instance, fill them;
     * copy-on-write keeps reads safe while listeners add from other threads.
     */
    static final List<ArtifactoryServerState> states = new CopyOnWriteArrayList<>();
    static final List<ServersUpdatedEvent> events = new CopyOnWriteArrayList<>();
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static ArtifactoryServersCommonServiceImpl servers;
    private static ArtifactoryJdbcHelper jdbcHelper;

    @BeforeAll
    static void start() {
        // Cleared before start so that only the states told while this program starts are
        // recorded; the first test expects exactly RUNNING.
        states.clear();
        program = TestProgram.start(homeDir);
        servers = program.bean(ArtifactoryServersCommonServiceImpl.class);
        jdbcHelper = program.bean(ArtifactoryJdbcHelper.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void registersWithVersionAndIsRunningOnceUp() {
        ArtifactoryServer me = servers.getCurrentMember();
        assertEquals(program.context().getServerId(), me.getServerId());
        assertEquals(ArtifactoryServerState.RUNNING, me.getServerState());
        assertEquals(program.bean(VersionProvider.class).getRunningServiceVersion().getVersionName(),
                me.getArtifactoryVersion());
        assertNotNull(me.getArtifactoryVersion());
        assertTrue(ArtifactoryServersCommonService.hasHeartbeat.test(me));
        assertEquals(List.of(ArtifactoryServerState.RUNNING), states);
        assertEquals(List.of(me), servers.getActiveMembers());
    }

    @Test
    void heartbeatSeesOtherServersAndTellsOfChanges() throws SQLException {
        long now = System.currentTimeMillis();
        String insert = "INSERT INTO artifactory_servers VALUES (?, ?, ?, ?, ?)";
        // Columns are server id, a start time, state, version and last heartbeat; peer-stale's
        // heartbeat is an hour old.
        jdbcHelper.executeUpdate(insert, "peer-running", now, "RUNNING", "1", now);
        jdbcHelper.executeUpdate(insert, "peer-stale", now, "RUNNING", "1", now - 3_600_000L);
        jdbcHelper.executeUpdate(insert, "peer-converting", now, "CONVERTING", "1", now);
        events.clear();
        servers.beat();
        // The event lists all four rows, the stale one included. Of the others, only peer-running
        // counts as running: peer-stale lacks a fresh heartbeat and peer-converting has another
        // state. Active members are this server and peer-running, and the converting row makes a
        // conversion running.
        assertEquals(4, events.getLast().getUpdatedServers().size());
        assertEquals(List.of("peer-running"),
                servers.getOtherRunningHaMembers().stream().map(ArtifactoryServer::getServerId).toList());
        assertEquals(2, servers.getActiveMembers().size());
        assertTrue(servers.isConversionRunning());
        // A second beat with no changed rows publishes no event, so the count stays at one.
        servers.beat();
        assertEquals(1, events.size());
        // Only the peers are deleted; without a beat the conversion check and the uncached lookup
        // already see them gone.
        jdbcHelper.executeUpdate("DELETE FROM artifactory_servers WHERE server_id <> ?", program.context().getServerId());
        assertFalse(servers.isConversionRunning());
        assertEquals(List.of(), servers.getOtherRunningHaMembersWithOutCache());
        servers.beat();
        // The next beat tells of the change, with this server alone left.
        assertEquals(1, events.getLast().getUpdatedServers().size());
    }

    @Test
    void heartbeatRegistersAgainWhenItsRowIsGone() throws SQLException {
        // Deleting every row, this server's too, makes the next beat register it again as RUNNING.
        jdbcHelper.executeUpdate("DELETE FROM artifactory_servers");
        servers.beat();
        assertEquals(ArtifactoryServerState.RUNNING, servers.getAllArtifactoryServers(false).getFirst().getServerState());
    }

    /**
     * Adds each state it is told of to states.
     */
    @Component
    static class StateRecorder implements StateChangeListener {
        @Override
        public void onStateChange(ArtifactoryServerState state) {
            states.add(state);
        }
    }

    /**
     * Adds each servers-update event to events.
     */
    @Component
    static class EventRecorder implements ApplicationListener<ServersUpdatedEvent> {
        @Override
        public void onApplicationEvent(ServersUpdatedEvent event) {
            events.add(event);
        }
    }
}
