package org.talleto.storage.db.devopsagent.errorcatalog.dao;

import java.util.List;
import java.util.Map;

import org.talleto.storage.db.devopsagent.errorcatalog.model.TemplateUpsertRequest;

/**
 * The error catalog templates table: one row per error signature. Failures are raised as unchecked exceptions.
 */
public interface ErrorCatalogTemplateDao {

    /**
     * Inserts the templates not stored yet; for stored ones adds the occurrence count and moves the last
     * occurrence and update time forward.
     */
    void upsertBatch(List<TemplateUpsertRequest> requests);

    /**
     * The template id of each stored signature hash among the given ones.
     */
    Map<String, Long> findIdsBySignatureHashes(List<String> signatureHashes);

    /**
     * Deletes the templates that last occurred before the time (epoch millis); returns the rows deleted.
     */
    int deleteOlderThan(long cutoffMs);
}
