/*
 * Apache HttpClient request and response interceptor bound to one remote repository. On the
 * request side it stamps the start time into the HttpContext and adds a User-Agent header. On the
 * response side it reads that stamp, resolves the request URL and content lengths, and feeds the
 * header audit. It then writes the outbound request log, queue entry, timing metrics and
 * repository stats. When the response has an entity and tracking is enabled, that reporting is
 * deferred into a TrackingHttpEntity callback so the duration covers reading the body; otherwise
 * it happens at once. The request process must run before the response process on the same
 * context, because the response side unboxes the stored start time.
 */
package org.talleto.repo.remote.interceptor;

import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.net.URI;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.talleto.activity.ActivityContext;
import org.talleto.activity.CurrentActivity;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.metrics.ExternalClientsServiceMetrics;
import org.talleto.remote.stats.RemoteRepoStatsService;
import org.talleto.request.DownloadPerfCounters;
import org.talleto.request.RequestThreadLocal;
import org.talleto.request.TrackingHttpEntity;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.service.OutboundRequestLogService;
import org.talleto.traffic.OutboundRequestLogger;
import org.talleto.util.HttpUtils;
import org.slf4j.MDC;

/**
 * Interceptor for handling fundamental HTTP operations for outgoing requests of specific repository.
 * <p>
 * Adds custom 'User-Agent' header to all outgoing requests
 * Entry to outbound request log is created when response is returned, or once its entity is consumed
 * when response tracking is enabled
 *
 */
@Slf4j
public class RemoteRepoRequestResponseInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    /**
     * Context attribute that carries the start timestamp from the request process to the response
     * process of the same exchange.
     */
    private static final String REQUEST_START_TIME = "request_start_time";

    private final String repoName;
    private final String userName;
    private final String repoPackageType;

    /** Configured upstream base URL for this remote repository (for audit logs). */
    private final String remoteRepoUrl;

    private final JFrogUserAgentService jfrogUserAgentService;
    private final MeterRegistry metrics;
    private final boolean usesAuthentication;
    private final RemoteRepoStatsService remoteRepoStatsService;
    private final RemoteRepoOutboundHeaderAuditService remoteRepoOutboundHeaderAuditService;

    /**
     * Clock for every duration in this class. The package-level setter lets tests fix its values.
     */
    @VisibleForTesting
    @Setter(AccessLevel.PACKAGE)
    private LongSupplier timeSupplier = System::currentTimeMillis;

    public RemoteRepoRequestResponseInterceptor(String repoName, String userName, boolean usesAuthentication,
            String repoPackageType, String remoteRepoUrl) {
        this.repoName = repoName;
        // A null user name or remote URL is normalized to an empty string, so the request log and
        // the audit never receive null for them.
        this.userName = Optional.ofNullable(userName).orElse("");
        this.repoPackageType = repoPackageType;
        this.remoteRepoUrl = Optional.ofNullable(remoteRepoUrl).orElse("");
        this.jfrogUserAgentService = ContextHelper.get().beanForType(JFrogUserAgentService.class);
        this.metrics = ContextHelper.get().beanForType("applicationMeterRegistry", MeterRegistry.class);
        this.usesAuthentication = usesAuthentication;
        // A null result here disables stats recording; see recordRemoteRepoStats.
        this.remoteRepoStatsService = getRemoteRepoStatsService();
        this.remoteRepoOutboundHeaderAuditService =
                ContextHelper.get().beanForType(RemoteRepoOutboundHeaderAuditService.class);
    }

    private static RemoteRepoStatsService getRemoteRepoStatsService() {
        try {
            return ContextHelper.get().beanForType(RemoteRepoStatsService.class);
        } catch (Exception e) {
            log.debug("RemoteRepoStatsService not available, stats collection disabled", e);
            return null;
        }
    }

    @Override
    public void process(final HttpRequest httpRequest, final HttpContext httpContext) {
        // The stamp is read back on the response side. For example, a stamp of 1000 and a response
        // at 1250 give an initial duration of 250 ms.
        httpContext.setAttribute(REQUEST_START_TIME, timeSupplier.getAsLong());
        // addHeader appends, so a User-Agent already on the request is not replaced.
        httpRequest.addHeader(HttpHeaders.USER_AGENT, buildUserAgent());
    }

    @Override
    public void process(final HttpResponse httpResponse, final HttpContext httpContext) {
        // Sets the activity's package type only when none is set yet. The metrics tags below read
        // it back.
        CurrentActivity.PACKAGE.putIfEmpty(repoPackageType);

        long requestStartTime = (long) httpContext.getAttribute(REQUEST_START_TIME);
        long initialDuration = calculateDuration(requestStartTime); // time until the response arrived, before the entity is consumed

        Object httpRequestAttribute = httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
        // If the context holds no HttpRequestWrapper here, or no HttpResponse below, the method
        // returns before logging, metrics, stats or header audit.
        if (!(httpRequestAttribute instanceof HttpRequestWrapper)) {
            log.debug("Could not write the outbound request to the outbound request log. " +
                    "The request object is not an instance of HttpRequestWrapper!");
            return;
        }

        HttpRequestWrapper httpRequestWrapper = (HttpRequestWrapper) httpRequestAttribute;
        String url = buildFullUrlForLog(httpRequestWrapper, httpContext);
        // A missing Content-Length header counts as 0, for example on a bodiless GET. The same
        // rule applies to the response length below.
        long requestContentLength = Optional.ofNullable(httpRequestWrapper.getFirstHeader("Content-Length"))
                .map(NameValuePair::getValue)
                .map(Long::parseLong)
                .orElse(0L);

        Object httpResponseAttribute = httpContext.getAttribute(ExecutionContext.HTTP_RESPONSE);
        if (!(httpResponseAttribute instanceof HttpResponse)) {
            log.debug("Could not write the outbound request to the outbound request log. " +
                    "The response object is not an instance of HttpResponse!");
            return;
        }

        HttpResponse basicHttpResponse = (HttpResponse) httpResponseAttribute;
        int statusCode = basicHttpResponse.getStatusLine().getStatusCode();
        long responseContentLength = Optional.ofNullable(basicHttpResponse.getFirstHeader("Content-Length"))
                .map(NameValuePair::getValue)
                .map(Long::parseLong)
                .orElse(0L);

        // Header auditing happens once per response and before any entity wrapping, so it does not
        // depend on whether the body is ever read.
        recordInboundHeadersIfAudited(basicHttpResponse);

        HttpEntity originalResponseEntity = basicHttpResponse.getEntity();

        // Values tied to the current thread, the activity context and the MDC are captured now,
        // because the tracking callback may run later, when the body is consumed.
        DownloadPerfCounters downloadPerfCounters = RequestThreadLocal.getDownloadPerfCounters(true);
        Tags metricsTags = createMetricsTags(httpRequestWrapper.getMethod(), statusCode);
        String httpMethod = httpRequestWrapper.getMethod();
        String capturedTraceId = MDC.get("uber-trace-id");

        // Tracking path: reporting waits until the entity is consumed. For example, if headers
        // arrive 250 ms after the start and the body finishes at 900 ms, the log, queue, timer and
        // stats get 900, and the stats receive 250 as time to first byte.
        if (originalResponseEntity != null && ConstantValues.remoteRepoRequestResponseTrackingEnabled.getBoolean()) {
            basicHttpResponse.setEntity(new TrackingHttpEntity(originalResponseEntity, () -> {
                long fullDuration = calculateDuration(requestStartTime);
                OutboundRequestLogger.log(repoName, userName, httpMethod, url, statusCode,
                        requestContentLength, responseContentLength, fullDuration, usesAuthentication);
                enqueueIfEnabled(httpMethod, url, statusCode, fullDuration, requestStartTime, capturedTraceId);
                reportRequestDuration(downloadPerfCounters, metricsTags, fullDuration);
                recordRemoteRepoStats(httpMethod, statusCode, fullDuration, initialDuration, responseContentLength);
            }));
        } else {
            // Immediate path, used when there is no entity or tracking is off. The
            // response-arrival time serves as both the full duration and the time to first byte.
            OutboundRequestLogger.log(repoName, userName, httpMethod, url, statusCode,
                    requestContentLength, responseContentLength, initialDuration, usesAuthentication);
            enqueueIfEnabled(httpMethod, url, statusCode, initialDuration, requestStartTime, capturedTraceId);
            reportRequestDuration(downloadPerfCounters, metricsTags, initialDuration);
            recordRemoteRepoStats(httpMethod, statusCode, initialDuration, initialDuration, responseContentLength);
        }
    }

    /**
     * Gated by the same flag that decides whether the audit job is scheduled. Any exception from
     * the service is logged at warn and swallowed, so response handling continues.
     */
    private void recordInboundHeadersIfAudited(HttpResponse response) {
        if (!ConstantValues.remoteRepoOutboundHeadersAuditEnabled.getBoolean()) {
            return;
        }
        try {
            remoteRepoOutboundHeaderAuditService.record(repoName, remoteRepoUrl, response);
        } catch (Exception e) {
            log.warn("RemoteRepoOutboundHeaderAuditService not available", e);
        }
    }

    /**
     * Absolute URL for outbound request logging. Uses {@link HttpRequestWrapper#getURI()} when it is
     * already absolute (path + optional query). Otherwise resolves against the request target host
     * or {@code http.target_host} in {@link HttpContext}.
     */
    private String buildFullUrlForLog(HttpRequestWrapper httpRequestWrapper, HttpContext httpContext) {
        URI uri = httpRequestWrapper.getURI();
        // An absolute URI is logged as is.
        if (uri != null && uri.isAbsolute()) {
            return uri.toString();
        }
        String path = uri != null ? uri.toString() : StringUtils.EMPTY;
        HttpHost target = Optional.ofNullable(httpRequestWrapper.getTarget())
                .orElseGet(() -> (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST));
        if (target != null) {
            return target + path;
        }
        return path;
    }

    private String buildUserAgent() {
        String product = HttpUtils.getArtifactoryUserAgent();
        // Returns the product string alone unless this flag is on and the service returns a
        // non-blank value. In that case the value is appended as a comment, in the form product
        // (+value).
        if (ConstantValues.jfrogUserAgentForRemoteRequestsEnabled.getBoolean()) {
            String jfrogUserAgent = jfrogUserAgentService.getUserAgent();
            if (StringUtils.isNotBlank(jfrogUserAgent)) {
                String commentURL = jfrogUserAgentService.getUserAgent();
                return String.format("%s (+%s)", product, commentURL);
            }
        }
        return product;
    }

    private void recordRemoteRepoStats(String httpMethod, int statusCode, long responseTimeMs,
                                        long ttfbMs, long responseSize) {
        // Skipped when no stats service was found. Failures are logged at debug, so stats never
        // interrupt response handling.
        try {
            if (remoteRepoStatsService != null) {
                remoteRepoStatsService.recordRequest(
                        repoName, repoPackageType, httpMethod, statusCode,
                        responseTimeMs, ttfbMs, responseSize);
            }
        } catch (Exception e) {
            log.debug("Failed to record remote repo stats for repo={}", repoName, e);
        }
    }

    private void enqueueIfEnabled(String httpMethod, String url, int statusCode,
                                   long durationMs, long requestTime, String traceId) {
        try {
            // The log service is resolved on every call. An unavailable bean or a disabled feature
            // skips the entry, and any exception is logged at debug.
            OutboundRequestLogService svc = outboundLogService();
            if (svc == null || !svc.isFeatureEnabled()) {
                return;
            }
            // The method is upper-cased with the root locale, so the result does not vary with the
            // default locale. requestTime is the start stamp, not the completion time.
            svc.enqueueOutbound(OutboundRequestLogRow.builder()
                    .id(0L)
                    .requestTime(requestTime)
                    .traceId(traceId)
                    .repoKey(repoName)
                    .httpMethod(httpMethod.toUpperCase(Locale.ROOT))
                    .requestUrl(url)
                    .statusCode(statusCode)
                    .durationMs(durationMs)
                    .build());
        } catch (Exception e) {
            log.debug("Failed to enqueue outbound request log entry", e);
        }
    }

    private static OutboundRequestLogService outboundLogService() {
        try {
            return ContextHelper.get().beanForType(OutboundRequestLogService.class);
        } catch (Exception e) {
            // Each failed lookup logs a warning, so an absent service warns once per reported
            // request.
            log.warn("agentic_api.request_logs.outbound_service_unavailable reason={}", e.getMessage());
            return null;
        }
    }

    private long calculateDuration(long requestStartTime) {
        // Elapsed time from the stored start stamp, in milliseconds with the default clock.
        return timeSupplier.getAsLong() - requestStartTime;
    }

    private Tags createMetricsTags(String method, int statusCode) {
        // Group and package come from the current activity, with empty-string defaults. The
        // package may just have been set by putIfEmpty in the response process.
        ActivityContext activity = CurrentActivity.context();
        return Tags.of(
                "status", String.valueOf(statusCode),
                "method", method,
                "group", activity.getGroup(StringUtils.EMPTY),
                "package", activity.getPackageType(StringUtils.EMPTY)
        );
    }

    private void reportRequestDuration(DownloadPerfCounters downloadPerfCounters, Tags metricsTags, long duration) {
        // Micrometer returns the already registered timer for the same name and tags, so repeated
        // calls add samples to one meter per tag combination.
        Timer.builder("http.time.remote")
                .description("The time it takes to download artifact from the remote repository")
                .tags(metricsTags)
                .register(metrics)
                .record(duration, TimeUnit.MILLISECONDS);

        // The same duration also goes to the external-client metrics under "remote". When download
        // counters were obtained, it is also added to their remote download time.
        ExternalClientsServiceMetrics.recordRequest("remote", duration);

        if (downloadPerfCounters != null) {
            downloadPerfCounters.addRemoteDownloadTime(duration);
        }
    }
}
