package org.talleto.devopsagent.errorcatalog.job;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.devopsagent.errorcatalog.ErrorCatalogEvent;
import org.talleto.devopsagent.errorcatalog.ingestion.ErrorCatalogEventBuffer;
import org.talleto.devopsagent.errorcatalog.ingestion.SignatureToTemplateIdCache;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogDao;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogTemplateDao;
import org.talleto.storage.db.devopsagent.errorcatalog.model.RawEventInsertRequest;
import org.talleto.storage.db.devopsagent.errorcatalog.model.TemplateUpsertRequest;
import org.jfrog.common.ClockUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Drains the in-memory {@link ErrorCatalogEventBuffer} and persists state to:
 *
 * <ul>
 *   <li>{@code error_catalog_templates} – UPSERT per signature (count, last occurrence,
 *       template message)</li>
 *   <li>{@code error_catalog} – raw occurrence rows referencing those template ids</li>
 * </ul>
 *
 * <p>Each flush sends one batched template UPSERT (one row per signature) and one
 * batched raw INSERT (one row per occurrence).
 */
@Slf4j
@JobCommand(
        jobName = JobName.DEVOPS_AGENT_ERROR_CATALOG_FLUSH,
        singleton = true,
        clusterSingleton = false,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Flush in-memory error_catalog buffer to error_catalog_templates + error_catalog"
)
public class ErrorCatalogFlushJob extends QuartzCommand {

    /**
     * Runs on every node (clusterSingleton=false), because each node drains its own in-memory
     * buffer; a cluster singleton would leave the other nodes' events unflushed.
     */
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext context = ContextHelper.get();
        // Before the context is ready, nothing is drained, so buffered events wait for a later
        // run.
        if (context == null || !context.isReady()) {
            log.debug("Skipping {}, server is not ready yet", ErrorCatalogFlushJob.class.getSimpleName());
            return;
        }
        ErrorCatalogEventBuffer buffer = context.beanForType(ErrorCatalogEventBuffer.class);
        ErrorCatalogTemplateDao templatesDao = context.beanForType(ErrorCatalogTemplateDao.class);
        ErrorCatalogDao rawDao = context.beanForType(ErrorCatalogDao.class);
        SignatureToTemplateIdCache cache = context.beanForType(SignatureToTemplateIdCache.class);

        // Taken before drain() so the logged flush-ms also covers the time spent draining.
        long flushStart = ClockUtils.epochMillis();
        // drain() hands over the buffered contents; if a later step throws, these events are not
        // put back and are not retried.
        ErrorCatalogEventBuffer.DrainResult drained = buffer.drain();
        // Nothing was buffered, so no database calls are made and no stats are logged.
        if (drained.aggregated().isEmpty() && drained.rawEvents().isEmpty()) {
            return;
        }

        // One timestamp for the whole flush: every template row upserted in this run gets the same
        // nowMs.
        long nowMs = ClockUtils.epochMillis();
        try {
            // 1) UPSERT templates (one row per signature)
            upsertTemplates(templatesDao, drained.aggregated().values(), nowMs);

            // 2) Resolve signature_hash -> template_id for the raw inserts. Cache hits avoid a
            // SELECT roundtrip per signature; misses fall through to findIdsBySignatureHashes.
            Map<String, Long> signatureToId = resolveTemplateIds(templatesDao, cache, drained);

            // 3) Raw inserts (one row per error occurrence)
            insertRawEvents(rawDao, drained.rawEvents(), signatureToId);

            // Surface queue depth, flush latency and cache/drop counters on success at debug level;
            // failures are logged at warn below.
            log.debug("error_catalog flush ok: aggregated={}, raw={}, flush-ms={}, queue_depth={}, signatures={}, "
                            + "cache_hit_rate={}, cache_size={}, dropped_overflow={}, dropped_raw={}",
                    drained.aggregated().size(),
                    drained.rawEvents().size(),
                    ClockUtils.epochMillis() - flushStart,
                    buffer.rawQueueDepth(),
                    buffer.signatureCount(),
                    cache.hitRate(),
                    cache.size(),
                    buffer.overflowDroppedCount(),
                    buffer.rawDroppedCount());
        } catch (RuntimeException ex) {
            // Only sizes and the exception text are logged here; the exception itself goes to the
            // scheduler.
            log.warn("error_catalog flush failed (aggregated={}, raw={}): {}",
                    drained.aggregated().size(), drained.rawEvents().size(), ex.toString());
            // Rethrown so the scheduler records the run as failed; the drained batch is not kept.
            throw ex;
        }
    }

    /**
     * Must run before resolveTemplateIds so that signatures seen for the first time already have a
     * row and an id for the lookup.
     */
    private static void upsertTemplates(ErrorCatalogTemplateDao dao,
                                        Collection<ErrorCatalogEventBuffer.AggregatedEntry> entries,
                                        long nowMs) {
        java.util.List<TemplateUpsertRequest> reqs = new java.util.ArrayList<>(entries.size());
        for (ErrorCatalogEventBuffer.AggregatedEntry e : entries) {
            reqs.add(new TemplateUpsertRequest(
                    e.signatureHash(),
                    e.severity(),
                    e.loggerClass(),
                    e.exceptionClass(),
                    e.templateMessage(),
                    e.occurrenceCount(),
                    e.lastOccurredAtMs(),
                    nowMs
            ));
        }
        dao.upsertBatch(reqs);
    }

    /**
     * Maps each signature_hash to its template id. Cache hits skip the SELECT for known
     * signatures; the rest go through a single batched {@code findIdsBySignatureHashes}
     * call. After the SELECT, signatures we didn't have cached get added so the next
     * flush has them.
     */
    private static Map<String, Long> resolveTemplateIds(ErrorCatalogTemplateDao templatesDao,
                                                      SignatureToTemplateIdCache cache,
                                                      ErrorCatalogEventBuffer.DrainResult drained) {
        // Capacity of twice the signature count keeps the map under the default 0.75 load factor,
        // so it does not resize while filling.
        Map<String, Long> out = new HashMap<>(drained.aggregated().size() * 2);
        java.util.List<String> misses = new java.util.ArrayList<>();
        // Only signatures in the aggregated map get an id; a raw event whose hash is missing here
        // is dropped in insertRawEvents.
        for (String hash : drained.aggregated().keySet()) {
            Long cached = cache.getIfPresent(hash);
            if (cached != null) {
                out.put(hash, cached);
            } else {
                misses.add(hash);
            }
        }
        if (!misses.isEmpty()) {
            // Hashes with no row in the result stay unmapped and uncached, so they are looked up
            // again on the next flush.
            Map<String, Long> resolved = templatesDao.findIdsBySignatureHashes(misses);
            for (Map.Entry<String, Long> e : resolved.entrySet()) {
                out.put(e.getKey(), e.getValue());
                cache.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static void insertRawEvents(ErrorCatalogDao rawDao,
                                        java.util.List<ErrorCatalogEvent> rawEvents,
                                        Map<String, Long> signatureToId) {
        // No raw events means no INSERT is issued.
        if (rawEvents.isEmpty()) {
            return;
        }
        java.util.List<RawEventInsertRequest> rows = new java.util.ArrayList<>(rawEvents.size());
        for (ErrorCatalogEvent ev : rawEvents) {
            Long templateId = signatureToId.get(ev.signatureHash());
            if (templateId == null) {
                // No template id resolved for this signature -- skip the event silently.
                continue;
            }
            rows.add(new RawEventInsertRequest(templateId, ev.occurredAtMs(), ev.rawMessage()));
        }
        // Rows can be empty when no signature resolved; the batch call is still made.
        rawDao.insertBatch(rows);
    }
}
