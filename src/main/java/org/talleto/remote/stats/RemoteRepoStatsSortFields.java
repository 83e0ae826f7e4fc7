/*
 * Holds the sort field names accepted by stats queries, and ALL collects the five names into an
 * immutable set for membership checks.
 */
package org.talleto.remote.stats;

import java.util.Set;

/**
 * Valid sort field names for remote repository stats queries.
 */
public final class RemoteRepoStatsSortFields {

    public static final String TOTAL_REQUESTS = "totalRequests";
    public static final String ERROR_RATE = "errorRate";
    public static final String AVG_RESPONSE_TIME = "avgResponseTime";
    public static final String AVG_TTFB = "avgTtfb";
    public static final String TOTAL_RESPONSE_SIZE = "totalResponseSize";

    /**
     * Set.of throws on duplicate elements, so the constants must stay distinct for the class to
     * load.
     */
    public static final Set<String> ALL = Set.of(
            TOTAL_REQUESTS, ERROR_RATE, AVG_RESPONSE_TIME, AVG_TTFB, TOTAL_RESPONSE_SIZE);

    /**
     * The private constructor stops the class from being instantiated.
     */
    private RemoteRepoStatsSortFields() {
    }
}
