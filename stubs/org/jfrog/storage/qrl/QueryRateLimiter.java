// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.qrl;

/**
 * Hook that {@link org.jfrog.storage.JdbcHelper} calls around every query: a permit is taken before the
 * query runs and its execution time is charged after it ends.
 */
public interface QueryRateLimiter {

    /**
     * Takes a permit for one query; may block.
     */
    void acquirePermit();

    /**
     * Charges the execution time of a finished query, in milliseconds.
     */
    void updateExecutionTime(int queryTime);
}
