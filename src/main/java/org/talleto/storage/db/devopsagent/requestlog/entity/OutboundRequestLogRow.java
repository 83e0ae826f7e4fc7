package org.talleto.storage.db.devopsagent.requestlog.entity;

import lombok.Builder;

/**
 * A row of the outbound request log table: one request to a remote repository, with its time (epoch millis),
 * trace id, repository, HTTP method, URL, status code and duration (ms). The id is 0 until stored.
 */
@Builder
public record OutboundRequestLogRow(long id, long requestTime, String traceId, String repoKey, String httpMethod,
        String requestUrl, int statusCode, long durationMs) {
}
