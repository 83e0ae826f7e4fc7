package org.talleto.addon.ha;

import org.talleto.common.addon.Addon;
import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Cluster services shared by the server core: whether other nodes take part, locks that exclude
 * other holders in the cluster, and notices to the other nodes.
 */
public interface HaCommonAddon extends Addon {

    /**
     * @return true when this server runs as a node of a cluster
     */
    boolean isHaEnabled();

    /**
     * @param key the lock category, for example a work queue name
     * @return the guard whose locks exclude every other holder of the same key in the cluster
     */
    <T> ConflictsGuard<T> getConflictsGuard(String key);

    /**
     * Tells the other nodes to recalculate their query rate limiters.
     */
    void propagateQueryRateLimiterRecalculation();

    /**
     * Tells the other nodes to recalculate their outbound request rate limiters.
     */
    void propagateRequestRateLimiterRecalculation();
}
