/*
 * Reads live totals from a pooling connection manager of Apache HttpClient and exposes them as
 * bean getters and as metric gauges. The wrapper holds no numbers of its own: every getter and
 * every registerMetrics call asks the manager anew, so each value is current at the moment of its
 * call.
 */
package org.talleto.repo.http.mbean;

import java.util.List;
import java.util.Map;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.jfrog.metrics.model.Metric;
import org.talleto.metrics.MetricsUtil;

/**
 * The state of one HTTP client's connection pool: connections leased, available, pending and the
 * pool's maximum.
 */
public class HTTPConnectionPool {

    private final PoolingHttpClientConnectionManager connectionManager;

    public HTTPConnectionPool(PoolingHttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * getTotalStats sums the pool over all routes, so each getter reports totals for the whole
     * pool, not the figures of one host.
     */
    private PoolStats stats() {
        return connectionManager.getTotalStats();
    }

    public int getAvailable() {
        return stats().getAvailable();
    }

    public int getLeased() {
        return stats().getLeased();
    }

    public int getPending() {
        return stats().getPending();
    }

    public int getMax() {
        return stats().getMax();
    }

    /**
     * Adds the pool's gauges (available, leased, pending, max connections) with the given labels.
     */
    public void registerMetrics(List<Metric> metrics, Map<String, Object> labels) {
        // One snapshot feeds all four gauges, so they agree with each other; calling the getters
        // instead would read the pool four times while connections change hands.
        PoolStats stats = stats();
        MetricsUtil.addMetricWithLabelsToList(metrics, labels, "http_connections_available_total", Metric.MetricType.GAUGE,
                "Available connections in the HTTP connection pool", stats.getAvailable());
        MetricsUtil.addMetricWithLabelsToList(metrics, labels, "http_connections_leased_total", Metric.MetricType.GAUGE,
                "Leased connections in the HTTP connection pool", stats.getLeased());
        MetricsUtil.addMetricWithLabelsToList(metrics, labels, "http_connections_pending_total", Metric.MetricType.GAUGE,
                "Requests waiting for a connection of the HTTP connection pool", stats.getPending());
        MetricsUtil.addMetricWithLabelsToList(metrics, labels, "http_connections_max_total", Metric.MetricType.GAUGE,
                "Maximum connections of the HTTP connection pool", stats.getMax());
    }
}
