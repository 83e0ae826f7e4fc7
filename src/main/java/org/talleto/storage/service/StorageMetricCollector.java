/*
 * Contract for recomputing a storage metric with update and reading the latest value with get.
 */
package org.talleto.storage.service;

public interface StorageMetricCollector {

    void update();

    StorageMetric get();
}
