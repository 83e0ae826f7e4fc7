/*
 * Collects PostgreSQL index, table size and row-count figures for a configured set of indexes and
 * exposes them as Micrometer gauges. At context creation it parses the tracked index names and
 * checks whether metrics should run. If they should, it stores the names, fills the cache once,
 * registers three gauges per index and schedules a repeating PgSchemaMetricsJob that calls
 * refreshMetrics. Gauges read only the cached snapshot, never the database, so a gauge value is as
 * fresh as the last successful refresh. The tracked set must be stored before the first refresh,
 * because the DAO query uses it.
 */
package org.talleto.postgresql.service;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.postgresql.job.PgSchemaMetricsJob;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ConditionalOnProperties;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.postgresql.dao.PgSchemaDao;
import org.talleto.storage.db.postgresql.entity.IndexSizeEntity;
import org.talleto.util.AolUtils;
import org.springframework.stereotype.Service;

/**
 * Implementation of PgSchemaService for collecting PostgreSQL index metrics.
 * 
 * The bean is only created when these properties are set:
 * - artifactory.metrics.enabled=true
 * - artifactory.pg.schema.metrics.enabled=true
 * 
 * Metrics are registered and the refresh job is scheduled only when tracked indexes are
 * configured, the interval is positive, running on AOL and the DB type is postgresql.
 */
@Service
@RequiredArgsConstructor
@Slf4j
@ConditionalOnProperties({
    // The bean exists only when both properties are true. Scheduling also depends on the runtime
    // checks in shouldScheduleJob.
    @ConditionalOnProperty(value = "artifactory.metrics.enabled", havingValue = "true"),
    @ConditionalOnProperty(value = "artifactory.pg.schema.metrics.enabled", havingValue = "true")
})
public class PgSchemaServiceImpl implements PgSchemaService, ContextCreationListener {

    // These final fields are filled by the Lombok-generated constructor.
    private final PgSchemaDao pgSchemaDao;
    private final ArtifactoryDbProperties dbProperties;
    private final TaskService taskService;
    private final MeterRegistry meterRegistry;

    // Efficient immutable cache - atomically replaced on refresh
    // Maps index names (keys) to their data (values)
    private final AtomicReference<Map<String, IndexSizeEntity>> indexDataCache = 
        new AtomicReference<>(Map.of());

    // Tracked indexes for the cache
    private final AtomicReference<Set<String>> trackedIndexes = new AtomicReference<>(Set.of());

    @Override
    public void onContextCreated() {
        // Names are trimmed, blanks are dropped and duplicates are collapsed. For example, "idx_a,
        // idx_b,,idx_a" becomes {idx_a, idx_b}.
        Set<String> parsedIndexes = Arrays.stream(
                ConstantValues.pgSchemaMetricsTrackedIndexes.getString().split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toUnmodifiableSet());
        
        int intervalHours = ConstantValues.pgSchemaMetricsJobIntervalHours.getInt();
        
        // When this fails, trackedIndexes stays empty, and no gauges or job are created.
        if (shouldScheduleJob(parsedIndexes, intervalHours)) {
            trackedIndexes.set(parsedIndexes);
            registerIndexMetrics();
            
            // For example, an interval of 6 hours becomes 21,600,000 ms.
            long intervalMillis = TimeUnit.HOURS.toMillis(intervalHours);
            Task t = TaskUtils.createRepeatingTask(PgSchemaMetricsJob.class,
                    intervalMillis, 0L);
            
            taskService.startTask(t, false);
            log.debug("Scheduled PgSchemaMetricsJob to run with interval: {} hours", intervalHours);
        }
    }

    // Any false condition disables the metrics, including a zero or negative interval or no
    // tracked indexes.
    private boolean shouldScheduleJob(Set<String> trackedIndexes, int intervalHours) {
        return ConstantValues.pgSchemaMetricsEnabled.getBoolean() 
                && !trackedIndexes.isEmpty() 
                && intervalHours > 0
                && AolUtils.isAol()
                && dbProperties.isPostgres();
    }
    
    /**
     * Register gauge metrics for all tracked indexes.
     */
    private void registerIndexMetrics() {
        // Refreshing first lets the table tag use real data. The tag is fixed at registration, so
        // an index missing at startup keeps "unknown" as its table tag even after later refreshes
        // find it.
        refreshMetrics();
        
        trackedIndexes.get().forEach(indexName -> {
            String tableName = getTableName(indexName); // Get table name from cache
            
            // Each gauge queries this service by index name, so all three read the same cache
            // entry.
            meterRegistry.gauge("artifactory.pg.index.size", 
                    Tags.of("index", indexName, "table", tableName), 
                    this, service -> service.getIndexSize(indexName));
            meterRegistry.gauge("artifactory.pg.table.size", 
                    Tags.of("index", indexName, "table", tableName), 
                    this, service -> service.getTableSize(indexName));
            meterRegistry.gauge("artifactory.pg.table.rows", 
                    Tags.of("index", indexName, "table", tableName), 
                    this, service -> service.getTableRows(indexName));
        });
    }

    @Override
    public void refreshMetrics() {
        try {
            // The DAO is queried only for the tracked set, which is empty unless onContextCreated
            // scheduled the job.
            Set<IndexSizeEntity> indexSizes = pgSchemaDao.getIndexSizes(trackedIndexes.get());

            // If two entities share an index name, toUnmodifiableMap throws IllegalStateException.
            // The catch below does not handle it, and the old cache stays in place.
            Map<String, IndexSizeEntity> newCache = indexSizes.stream()
                    .collect(Collectors.toUnmodifiableMap(
                            IndexSizeEntity::indexName, 
                            Function.identity()
                    ));

            // Replacing the whole map means a gauge sees either the old snapshot or the new one,
            // never a mix.
            indexDataCache.set(newCache);

            log.debug("Successfully refreshed index metrics data");
        } catch (SQLException e) {
            // On SQL failure the previous snapshot remains, so gauges keep reporting the last good
            // values.
            log.warn("Failed to refresh index data from database", e);
        }
    }

    /**
     * Generic helper to extract attributes from the entity cache with clean handling of missing entities.
     */
    private <T> T getEntityAttribute(String indexName, Function<IndexSizeEntity, T> extractor, T defaultValue) {
        // A missing index, or an extractor that returns null, both yield the default.
        return Optional.ofNullable(indexDataCache.get().get(indexName))
                .map(extractor)
                .orElse(defaultValue);
    }

    // A tracked index that is absent from the cache reports 0 rather than failing the gauge.
    private long getIndexSize(String indexName) {
        return getEntityAttribute(indexName, IndexSizeEntity::indexSize, 0L);
    }

    private long getTableSize(String indexName) {
        return getEntityAttribute(indexName, IndexSizeEntity::tableSize, 0L);
    }
    
    private long getTableRows(String indexName) {
        return getEntityAttribute(indexName, IndexSizeEntity::tableRows, 0L);
    }

    // "unknown" is used as the table tag when the index was not found during the first refresh.
    private String getTableName(String indexName) {
        return getEntityAttribute(indexName, IndexSizeEntity::tableName, "unknown");
    }
}
