package org.talleto.storage.db.devopsagent.requestlog.service;

/**
 * A request log service that buffers rows in memory and writes them to its table when flushed.
 */
public interface RequestLogFlushable {

    /**
     * Writes the buffered rows to the table.
     */
    void flush();
}
