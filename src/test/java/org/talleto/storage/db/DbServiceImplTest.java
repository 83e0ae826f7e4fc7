/*
 * Starts one program and exercises the database service on its PostgreSQL database through the
 * shared JDBC helper: the health check, transactions that commit or roll back, per-name id
 * counters, and reapplying the schema. The scratch table tx_probe, created in start, holds the
 * rows the transaction test inserts. Tests share the program and the database, so each uses its
 * own names.
 */
package org.talleto.storage.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.storage.db.init.ArtifactoryDataSource;
import org.talleto.storage.db.init.DbSchemaInitializer;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;

class DbServiceImplTest {
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static InternalDbService dbService;
    private static ArtifactoryJdbcHelper jdbcHelper;

    @BeforeAll
    static void start() throws SQLException {
        program = TestProgram.start(homeDir);
        dbService = program.bean(InternalDbService.class);
        jdbcHelper = program.bean(ArtifactoryJdbcHelper.class);
        // Scratch table with one text column, read back only by the transaction test.
        jdbcHelper.executeUpdate("CREATE TABLE tx_probe (name VARCHAR(16))");
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void answersHealthOnThePooledConnection() {
        assertEquals(DbType.POSTGRESQL, dbService.getDatabaseType());
        // The ArtifactoryJdbcHelper bean is the same object that is returned for the JdbcHelper
        // type.
        assertSame(jdbcHelper, program.bean(JdbcHelper.class));
        // Passes as long as health returns without throwing.
        dbService.health();
    }

    @Test
    void transactionCommitsOnReturnAndRollsBackOnFailure() throws SQLException {
        dbService.invokeInTransaction("commit", () -> jdbcHelper.executeUpdate("INSERT INTO tx_probe VALUES (?)", "kept"));
        // A checked exception thrown inside the transaction comes out wrapped as
        // IllegalStateException, while a runtime one comes out as itself; in both cases the row
        // inserted before the throw is rolled back.
        assertThrows(IllegalStateException.class, () -> dbService.invokeInTransaction("checked", () -> {
            jdbcHelper.executeUpdate("INSERT INTO tx_probe VALUES (?)", "checked");
            throw new IOException("disk gone");
        }));
        assertThrows(IllegalArgumentException.class, () -> dbService.invokeInTransaction("runtime", () -> {
            jdbcHelper.executeUpdate("INSERT INTO tx_probe VALUES (?)", "runtime");
            throw new IllegalArgumentException("bad");
        }));
        // Only the committed row remains: exactly one row, with the value kept.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT name FROM tx_probe")) {
            assertTrue(rs.next());
            assertEquals("kept", rs.getString(1));
            assertTrue(!rs.next());
        }
    }

    @Test
    void idsCountUpPerType() {
        // Ids for one name go up by one per call; a name not used before starts at 1.
        long first = dbService.nextId("probe-a");
        assertEquals(first + 1, dbService.nextId("probe-a"));
        assertEquals(1, dbService.nextId("probe-b"));
    }

    @Test
    void schemaIsAppliedAgainOnlyForMissingTablesAndKeepsData() throws SQLException {
        // Seeds a configs row with name, number and data, to show that reapplying the schema
        // leaves existing rows in place.
        jdbcHelper.executeUpdate("INSERT INTO configs VALUES (?, ?, ?)", "schema.probe", 1L, "kept");
        // The first call runs with all tables present; the drop then removes unique_ids, and the
        // second call must recreate it, after which counters start again at 1.
        DbSchemaInitializer.applyIfTablesMissing(program.bean(ArtifactoryDataSource.class));
        jdbcHelper.executeUpdate("DROP TABLE unique_ids");
        DbSchemaInitializer.applyIfTablesMissing(program.bean(ArtifactoryDataSource.class));
        assertEquals(1, dbService.nextId("after-drop"));
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                "SELECT data FROM configs WHERE config_name = ?", "schema.probe")) {
            assertTrue(rs.next());
            assertEquals("kept", rs.getString(1));
        }
    }
}
