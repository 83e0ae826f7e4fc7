package org.talleto.federation;

/**
 * Moves the federation members and their queues to a new base URL of this server.
 */
public interface FederatedReplaceURLService {

    void replaceUrlAndQueues(String oldBaseUrl, String newBaseUrl, boolean isManualTrigger);
}
