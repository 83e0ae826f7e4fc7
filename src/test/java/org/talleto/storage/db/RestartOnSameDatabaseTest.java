/*
 * Runs a program, stores a config entry and stops it, then starts a second instance through
 * Main.start on the same home directory and so on the same database. Between the runs a direct
 * JDBC query counts the artifactory_servers rows to check that the stopped server removed its
 * registration. The second run must read the stored entry and list exactly one server, in RUNNING
 * state.
 */
package org.talleto.storage.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.Main;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.test.TestProgram;

class RestartOnSameDatabaseTest {

    @Test
    void storedDataOutlivesARestartAndTheServerLeavesAndRegistersAgain(@TempDir File homeDir) throws SQLException {
        try (TestProgram program = TestProgram.start(homeDir)) {
            program.bean(ConfigsService.class).addOrUpdateConfig("restart.probe", "kept", 1L);
            program.stop();
            // Connects from outside the program to the database name the test program reports,
            // with the local test database's host, port and credentials.
            try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + program.database(),
                    "talleto", "talleto");
                 ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM artifactory_servers")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
            // The second instance is closed in its own finally, before the outer program is
            // closed.
            Main.Started second = Main.start(homeDir);
            try {
                assertEquals("kept", second.context().beanForType(ConfigsService.class).getConfig("restart.probe"));
                List<ArtifactoryServer> servers = second.context().beanForType(ArtifactoryServersCommonService.class)
                        .getAllArtifactoryServers(false);
                assertEquals(1, servers.size());
                assertEquals(ArtifactoryServerState.RUNNING, servers.getFirst().getServerState());
            } finally {
                second.close();
            }
        }
    }
}
