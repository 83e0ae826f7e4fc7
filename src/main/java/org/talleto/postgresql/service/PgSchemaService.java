package org.talleto.postgresql.service;

/**
 * Publishes the sizes of tracked database indexes and their tables as gauges.
 */
public interface PgSchemaService {

    /**
     * Reads the current index and table sizes from the database into the gauges' cache.
     */
    void refreshMetrics();
}
