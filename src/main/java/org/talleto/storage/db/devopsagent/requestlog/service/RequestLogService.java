package org.talleto.storage.db.devopsagent.requestlog.service;

/**
 * The request logs (the request_logs and outbound_request_logs tables): their switch, and the flush of what is
 * buffered for them.
 */
public interface RequestLogService extends RequestLogFlushable {

    /**
     * True when request logging is switched on.
     */
    boolean isFeatureEnabled();
}
