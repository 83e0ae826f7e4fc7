package org.talleto.remote.stats;

/**
 * Service for collecting and querying remote repository statistics.
 * <p>
 * Accumulates HTTP response metrics in memory and flushes
 * them to the database for persistence and querying.
 */
public interface RemoteRepoStatsService {

    /**
     * Record metrics for a single HTTP response from a remote repository.
     *
     * @param repoKey        the remote repository key
     * @param packageType    the package type (Maven, NuGet, npm, etc.)
     * @param artifactType   the artifact extension (pom, jar, zip, etc.)
     * @param statusCode     the HTTP status code of the response
     * @param durationMs     the response duration in milliseconds
     * @param ttfbMs         time to first byte in milliseconds
     * @param contentLength  the response content length in bytes
     */
    void recordRequest(String repoKey, String packageType, String artifactType,
            int statusCode, long durationMs, long ttfbMs, long contentLength);

    /**
     * Flush all accumulated metrics to the database.
     */
    void flushStats();

    /**
     * Query remote repository stats with filters, sorting, and pagination.
     *
     * @param request the query parameters including date range, filters,
     *                sorting, and pagination
     * @return the query result with global stats, per-repo breakdowns, and
     *         optional daily detail
     */
    RemoteRepoStatsQueryResult queryStats(RemoteRepoStatsRequest request);
}
