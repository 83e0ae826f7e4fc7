package org.talleto.storage.db.devopsagent.errorcatalog.model;

/**
 * One logged error to insert into the error catalog table: the id of its template, when it occurred (epoch
 * millis) and its raw message.
 */
public record RawEventInsertRequest(long templateId, long occurredAtMs, String rawMessage) {
}
