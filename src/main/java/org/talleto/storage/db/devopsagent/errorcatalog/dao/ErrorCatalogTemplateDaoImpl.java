/*
 * Keeps one row per error signature in error_catalog_templates and merges repeated flushes into
 * running totals. Each request is one upsert statement, and all of them go out in one batch. Ids
 * of stored signatures can be looked up by hash, and templates whose last occurrence is older than
 * a cut-off can be deleted. SQL errors become StorageException.
 */
package org.talleto.storage.db.devopsagent.errorcatalog.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.devopsagent.errorcatalog.model.TemplateUpsertRequest;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * The error_catalog_templates table over JDBC.
 */
@Repository
@RequiredArgsConstructor
public class ErrorCatalogTemplateDaoImpl implements ErrorCatalogTemplateDao {

    /**
     * On a stored hash, counts add and the later occurrence wins: stored 5 at 2000 plus a request
     * of 3 at 1500 gives 8 at 2000, with updated_at taken from the request. Severity, classes and
     * message keep their stored values.
     */
    private static final String UPSERT = "INSERT INTO error_catalog_templates (signature_hash, severity, "
            + "logger_class, exception_class, template_message, occurrence_count, last_occurred_at, updated_at) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (signature_hash) DO UPDATE SET "
            + "occurrence_count = error_catalog_templates.occurrence_count + EXCLUDED.occurrence_count, "
            + "last_occurred_at = GREATEST(error_catalog_templates.last_occurred_at, EXCLUDED.last_occurred_at), "
            + "updated_at = EXCLUDED.updated_at";

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public void upsertBatch(List<TemplateUpsertRequest> requests) {
        try {
            // Array order must match the placeholder order of UPSERT.
            jdbcHelper.executeBulkUpdate(UPSERT, requests.stream().map(r -> new Object[]{r.signatureHash(),
                    r.severity(), r.loggerClass(), r.exceptionClass(), r.templateMessage(), r.occurrenceCount(),
                    r.lastOccurredAtMs(), r.updatedAtMs()}).toList());
        } catch (SQLException e) {
            throw new StorageException("Could not upsert error catalog templates: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Long> findIdsBySignatureHashes(List<String> signatureHashes) {
        Map<String, Long> ids = new HashMap<>();
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT signature_hash, id FROM "
                + "error_catalog_templates WHERE signature_hash = ANY (?)", (Object) signatureHashes.toArray(String[]::new))) {
            while (rs.next()) {
                ids.put(rs.getString(1), rs.getLong(2));
            }
            return ids;
        } catch (SQLException e) {
            throw new StorageException("Could not read error catalog template ids: " + e.getMessage(), e);
        }
    }

    @Override
    public int deleteOlderThan(long cutoffMs) {
        try {
            // A single statement, not chunked like the raw rows.
            return jdbcHelper.executeUpdate("DELETE FROM error_catalog_templates WHERE last_occurred_at < ?", cutoffMs);
        } catch (SQLException e) {
            throw new StorageException("Could not delete error catalog templates: " + e.getMessage(), e);
        }
    }
}
