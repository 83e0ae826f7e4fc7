package org.talleto.storage.db.devopsagent.requestlog.service;

import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;

/**
 * The outbound request log: buffers the requests sent to remote repositories and writes them to the outbound
 * request log table.
 */
public interface OutboundRequestLogService extends RequestLogFlushable {

    /**
     * True when outbound request logging is switched on.
     */
    boolean isFeatureEnabled();

    /**
     * Buffers the row until the next flush.
     */
    void enqueueOutbound(OutboundRequestLogRow row);
}
