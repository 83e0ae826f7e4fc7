/*
 * Checks at startup whether every table declared in the class-path schema script exists in the
 * connection's current schema. If any is missing, it runs the whole script in one transaction.
 * Table names are pulled from the script with a regular expression and compared in lower case with
 * the names that the JDBC metadata reports.
 */
package org.talleto.storage.db.init;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.talleto.storage.StorageException;

/**
 * Applies the program's schema ({@code schema.sql} on the class path) when one of its tables is missing.
 */
@Slf4j
public final class DbSchemaInitializer {

    public static final String SCHEMA_RESOURCE = "schema.sql";
    /**
     * Captures the table name after CREATE TABLE, with or without IF NOT EXISTS, in any letter
     * case.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)", Pattern.CASE_INSENSITIVE);

    private DbSchemaInitializer() {
    }

    public static void applyIfTablesMissing(DataSource dataSource) {
        Resource schema = new ClassPathResource(SCHEMA_RESOURCE);
        try (Connection conn = dataSource.getConnection()) {
            Set<String> missing = tablesOf(schema.getContentAsString(StandardCharsets.UTF_8));
            try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), null, new String[]{"TABLE"})) {
                while (rs.next()) {
                    // Lower-cased because databases report unquoted names in different cases.
                    missing.remove(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            if (missing.isEmpty()) {
                return;
            }
            log.info("Creating the database tables {}", missing);
            conn.setAutoCommit(false);
            try {
                // The full script runs, not only the statements of the missing tables.
                ScriptUtils.executeSqlScript(conn, schema);
                conn.commit();
            } catch (RuntimeException e) {
                // Undoes whatever the script did before the failing statement, then rethrows.
                conn.rollback();
                throw e;
            } finally {
                // Restores auto-commit before the connection closes, so a pooled connection goes
                // back in its usual mode.
                conn.setAutoCommit(true);
            }
        } catch (SQLException | IOException e) {
            throw new StorageException("Could not apply the database schema: " + e.getMessage(), e);
        }
    }

    private static Set<String> tablesOf(String sql) {
        // Insertion-ordered so the log lists tables in script order; repeated names collapse.
        Set<String> tables = new LinkedHashSet<>();
        Matcher matcher = CREATE_TABLE.matcher(sql);
        while (matcher.find()) {
            tables.add(matcher.group(1).toLowerCase(Locale.ROOT));
        }
        return tables;
    }
}
