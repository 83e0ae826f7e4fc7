/*
 * Publishes per-pool HTTP connection metrics for the pools held by the monitor service, capped at
 * a configured number of pools. collect reads the cap and keeps only pools whose weak reference
 * still holds a pool with more than zero available connections. It sorts those by available count,
 * highest first, and keeps the first N. Each surviving pool writes its own metrics into one shared
 * list under a "pool" label holding its map key. Pools are reached only through weak references,
 * so the referent is fetched and null-checked again at each stage.
 */
package org.talleto.metrics.framework.providers;

import jakarta.annotation.Nonnull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.repo.http.HttpConnectionPoolMonitorService;
import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.common.ConstantValues.totalRepositoriesForHttpConnectionMetrics;

@Component
public class HttpConnectionsMetricProvider implements MetricProvider {

    private final HttpConnectionPoolMonitorService httpConnectionPoolMonitorService;

    @Autowired
    public HttpConnectionsMetricProvider(HttpConnectionPoolMonitorService httpConnectionPoolMonitorService) {
        this.httpConnectionPoolMonitorService = httpConnectionPoolMonitorService;
    }

    @Override
    public String getName() {
        return "jfrt_http_connections";
    }

    @Override
    public String getDescription() {
        return "Artifactory HTTP Connection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return 0;
    }

    @Override
    public List<Metric> collect() {
        // The cap is read on every call, so a changed setting applies from the next collection.
        int repoCount = getDefaultNumberOfRepositoriesToCollect();
        List<Metric> metrics = new ArrayList<>();
        // With no monitor service, collect returns an empty list.
        if (httpConnectionPoolMonitorService != null) {
            Map<String, WeakReference<HTTPConnectionPool>> activeHttpPools = getActiveHttpPools(
                    httpConnectionPoolMonitorService.getConnectionPools(), repoCount);
            if (!activeHttpPools.isEmpty()) {
                activeHttpPools.forEach((poolName, pool) -> {
                    // The referent can be cleared between filtering and this point, so it is
                    // checked again, and a cleared pool is simply left out.
                    HTTPConnectionPool httpConnectionPool = pool.get();
                    if(httpConnectionPool != null){
                        // Each pool gets its own label map, so one pool's label never overwrites
                        // another's.
                        Map<String, Object> labels = new HashMap<>();
                        labels.put("pool", poolName);
                        httpConnectionPool.registerMetrics(metrics, labels);
                    }
                });
            }
        }
        return metrics;
    }
    private int getDefaultNumberOfRepositoriesToCollect(){
        return totalRepositoriesForHttpConnectionMetrics.getInt();
    }

    /**
     * Returns filtered repository HttpConnectionPools
     */
    @Nonnull
    private Map<String, WeakReference<HTTPConnectionPool>> getActiveHttpPools(Map<String, WeakReference<HTTPConnectionPool>> httpPools,
            int repoCountLimit) {

        // Example: pools a with 5 available, b with 0 and c with 9, and a limit of 2. Filtering
        // drops b, sorting gives c then a, and the result holds c and a. Collectors.toMap does not
        // promise to keep the sorted order, so the sort only decides which pools fall within the
        // limit. Stream.limit throws IllegalArgumentException for a negative limit.
        return httpPools.entrySet().stream()
                .filter(HttpConnectionsMetricProvider::filterUnnecessaryPools)
                .sorted(HttpConnectionsMetricProvider::compareByPoolAvailable)
                .limit(repoCountLimit)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Rejects an entry whose reference is null, whose referent was collected, or whose pool
     * reports zero or fewer available connections.
     */
    private static boolean filterUnnecessaryPools(Map.Entry<String, WeakReference<HTTPConnectionPool>> stringWeakReferenceEntry) {
        WeakReference<HTTPConnectionPool> weakReference = stringWeakReferenceEntry.getValue();
        if (weakReference != null) {
            HTTPConnectionPool pool = weakReference.get();
            return pool != null && pool.getAvailable() > 0;
        }
        return false;
    }

    /**
     * Orders pools by available count, highest first. With e1 at 3 and e2 at 7, it returns 7 - 3 =
     * 4, which places e1 after e2. If either reference is null or cleared, the pair counts as
     * equal.
     */
    private static int compareByPoolAvailable(Map.Entry<String, WeakReference<HTTPConnectionPool>> e1, Map.Entry<String, WeakReference<HTTPConnectionPool>> e2) {
        if (e2.getValue() != null && e1.getValue() != null) {
            HTTPConnectionPool pool2= e2.getValue().get();
            HTTPConnectionPool pool1= e1.getValue().get();
            if(pool2 != null && pool1 != null){
                return pool2.getAvailable() - pool1.getAvailable();
            }
        }
        return 0;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }
}
