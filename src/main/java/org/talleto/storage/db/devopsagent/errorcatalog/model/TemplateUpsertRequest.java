package org.talleto.storage.db.devopsagent.errorcatalog.model;

/**
 * One error template to insert or update in the error catalog templates table, keyed by its signature hash:
 * severity, logger and exception class, the message template, how often it occurred since the last flush, when it
 * last occurred and the flush time (epoch millis).
 */
public record TemplateUpsertRequest(String signatureHash, String severity, String loggerClass, String exceptionClass,
        String templateMessage, long occurrenceCount, long lastOccurredAtMs, long updatedAtMs) {
}
