package org.talleto.metadata.service;

import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass.PackageIndexEvent;

import java.util.Map;

/**
 * Sends package index events (package created, updated, deleted) to the event bus.
 */
public interface PackagesEventService {

    /**
     * @param packageName the package; the partition key of the event
     * @param headers     extra message headers (e.g. the repository package type)
     * @throws Exception if the event could not be sent
     */
    void sendPackageIndexEvent(String packageName, PackageIndexEvent event, Map<String, String> headers)
            throws Exception;
}
