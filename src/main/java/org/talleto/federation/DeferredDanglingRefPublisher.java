package org.talleto.federation;

/**
 * Hands a failed dangling-reference cleanup over for a later retry.
 */
public interface DeferredDanglingRefPublisher {

    /**
     * Queues a retry of removing the references that the virtual repository keeps to the child.
     *
     * @return false when the retry could not be queued
     */
    boolean publishDanglingRefCleanupRetry(String virtualRepoKey, String childRepoKey);
}
