package org.talleto.storage.db.devopsagent.requestlog.service;

/**
 * The inbound request log: buffers the requests this server answered and writes them to the request log table.
 */
public interface RequestLogService extends RequestLogFlushable {

    /**
     * True when request logging is switched on.
     */
    boolean isFeatureEnabled();
}
