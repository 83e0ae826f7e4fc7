/*
 * Replays a request against the shadow API path and compares the shadow response with the original
 * response, recording the outcome as a labelled counter. executeShadow rewrites the URI from /api
 * to /api/shadow, copies the original headers, sends the request through a shared HTTP client with
 * redirects disabled, and hands off to proceedShadow, which compares status codes first and then
 * headers. Headers are compared as case-insensitive maps from name to value set after dropping
 * volatile ones such as Date, with Location and a zero Content-Length handled specially. Header
 * mismatch warnings are deduplicated through a static set of already printed messages.
 */
package org.talleto.shadow;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.util.HttpUtils;
import org.talleto.util.PackageTypeUtil;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.metrics.model.Metric;
import org.springframework.stereotype.Service;

import static org.talleto.common.ConstantValues.shadowingConnectionTimeoutMillis;
import static org.talleto.common.ConstantValues.shadowingMaxTotalConnections;
import static org.talleto.common.ConstantValues.shadowingSocketTimeoutMillis;
import static org.talleto.shadow.ShadowMetric.shadowedRequests;
import static org.talleto.shadow.ShadowMetricLabels.ShadowMetricResultLabelType.MATCH;

@Service
@Slf4j
public class ShadowRequestService {

    // Headers contains Date, Connection related values that is not indicating content changes
    private final Set<String> headersToExclude = Stream.of(
                "Cache-Control",
                "Pragma",
                "Expires",
                "Date",
                "Keep-Alive",
                "Connection",
                "Transfer-Encoding",
                "Last-Modified",
                "X-Artifactory-Id",
                "X-Artifactory-Node-Id",
                "X-JFrog-Version",
                "X-Request-ID",
                "X-Artifactory-Trace-Id",
                "Strict-Transport-Security"
        ).collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

    /**
     * Used when a header exists on one side only; the absent side is formatted from a null
     * argument, and the expected slot always holds the original response's value.
     */
    static final String HEADER_COMPARISON_IS_NULL_MSG =
            "Shadowing failed in headers comparison for path: '%s' and header: '%s'.\n" +
            "Header content expected: %s, header content actual: '%s'.\nOriginated from: %s";
    /**
     * Used when both sides have the header with different value sets; expected is the original
     * response's values and actual the shadow's, each joined with commas in set order.
     */
    static final String HEADER_COMPARISON_NON_EQUAL_MSG =
            "Shadowing failed in headers comparison for path: '%s' and header: '%s'.\n" +
            "Header content expected: '%s', header content actual: '%s'.\nOriginated from: %s";
    static final String RESPONSE_STATUS_COMPARISON_MSG =
            "Shadowing failed in status comparison for path: '%s'.\n" +
            "Status expected: '%s', actual: '%s'.\nOriginated from: %s";
    /**
     * Logged at debug level only when Location values differ but match after their query parts are
     * stripped.
     */
    static final String LOCATION_HEADER_COMPARISON_MSG =
            "Shadowing location header is different in query parameters for path: '%s'.\n" +
            "Location expected: '%s', actual: '%s'\nOriginated from: %s";

    /**
     * Static, so it is shared by every instance and thread; it holds formatted warnings already
     * logged, so an identical header mismatch warns once until proceedShadow clears the set.
     */
    private static final Set<String> printedLogs = ConcurrentHashMap.newKeySet();

    public static final String SHADOW = "shadow";
    public static final String API_URL = "/api";
    public static final String SHADOW_API_URL = API_URL + "/" + SHADOW;

    private final ShadowMetricRegistry shadowMetricRegistry;

    private final CloseableHttpClient client;

    public ShadowRequestService() {
        this(new ShadowMetricRegistry(), buildClient());
    }

    /**
     * The given client is closed by cleanup when this bean is destroyed, wherever it was created.
     */
    public ShadowRequestService(ShadowMetricRegistry shadowMetricRegistry, CloseableHttpClient client) {
        this.shadowMetricRegistry = shadowMetricRegistry;
        this.client = client;
    }

    @PreDestroy
    void cleanup() {
        IOUtils.closeQuietly(client, ioException -> log.error("Failed to close http client", ioException));
    }

    /**
     * A null original response returns FAILED before any request is sent and without a metric.
     * Exceptions thrown inside proceedShadow, such as connection timeouts, are logged, counted
     * under result error and turned into FAILED.
     */
    public ShadowResponseType executeShadow(ShadowRequestContext shadowRequestContext, ShadowResponseContext response) {
        if (response == null) {
            log.debug("Skipping shadow comparison: original response context is null");
            return ShadowResponseType.FAILED;
        }
        UrlPair urlPair = calculateRequestAndShadowedUrls(shadowRequestContext);
        log.trace("Shadowing request: from {} to: {}", urlPair.requestUrl, urlPair.shadowedUrl);
        // The package type comes from the original URL and labels every metric for this request.
        String packageType = PackageTypeUtil.extractPackageType(urlPair.requestUrl());
        log.trace("Shadowing package type: {}", packageType);
        HttpRequest httpRequest = new HttpRequest(URI.create(urlPair.shadowedUrl), shadowRequestContext.requestMethod());
        // The marker header below is appended after the copied ones, so an incoming header of the
        // same name would carry two values.
        httpRequest.copyHeaders(shadowRequestContext.headers());
        httpRequest.addHeader("packageHandlerEnabled", "true");
        log.trace("Shadowed request: {}", httpRequest);
        // Used only in log messages; for example .../api/shadow/npm/pkg gives npm/pkg, and a URL
        // without that marker gives an empty string.
        String relativeShadowUrl = StringUtils.substringAfter(urlPair.shadowedUrl(), "/api/shadow/");
        try {
            return proceedShadow(shadowRequestContext.originalTraceId(), response, httpRequest, packageType, relativeShadowUrl);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to proceed shadow", e);
            updateFailureShadowMetric(packageType, ShadowMetricLabels.ShadowMetricResultLabelType.ERROR);
            return ShadowResponseType.FAILED;
        }
    }
    @Nonnull
    UrlPair calculateRequestAndShadowedUrls(ShadowRequestContext shadowRequestContext) {
        String requestUrl = shadowRequestContext.requestUri();
        String shadowedUrl = requestUrl.replaceFirst("/api", SHADOW_API_URL);
        return new UrlPair(requestUrl, shadowedUrl);
    }

    record UrlPair(String requestUrl, String shadowedUrl) {
    }

    /**
     * Checks status first and headers only when statuses agree, so one request yields at most one
     * metric: status-diff, headers-diff or match. The response is closed by try-with-resources
     * before the match metric is counted.
     */
    private ShadowResponseType proceedShadow(String originalTraceId, ShadowResponseContext response, HttpRequest httpRequest, String packageType, String relativeShadowedUrl) throws IOException {
        ShadowResponseType result = ShadowResponseType.SUCCEEDED;
        try (CloseableHttpResponse shadowedResponse = client.execute(httpRequest)) {
            log.debug("Shadowed response: {} originated from :{}", shadowedResponse, originalTraceId);
            int shadowStatus = shadowedResponse.getStatusLine().getStatusCode();
                // A mismatch such as original 200 and shadow 404 is warned and counted as
                // status-diff; when both sides return 501 the headers are still compared.
                if (shadowStatus != response.status()) {
                // A shadow 501 against any other original status is treated as a path without
                // shadow support and returns NOT_IMPLEMENTED with no metric and no warning.
                if (HttpStatus.SC_NOT_IMPLEMENTED == shadowStatus) {
                    log.debug("Shadowing for path: '{}' is not implemented yet.", relativeShadowedUrl);
                    return ShadowResponseType.NOT_IMPLEMENTED;
                }
                log.warn(String.format(RESPONSE_STATUS_COMPARISON_MSG, relativeShadowedUrl, response.status(), shadowStatus, originalTraceId));
                updateFailureShadowByStatusMetric(packageType);
                return ShadowResponseType.FAILED;
            }
            boolean hasNonEqualHeader = hasAnyNonEqualHeader(originalTraceId, response, relativeShadowedUrl, shadowedResponse);
            if (hasNonEqualHeader) {
                result = ShadowResponseType.FAILED;
                updateFailureShadowByHeadersMetric(packageType);
            }
        }
        if (ShadowResponseType.SUCCEEDED == result) {
            updateSuccessfulShadowMetric(packageType);
        }
        // Clearing lets the same header mismatch warn again on a later request, while repeats
        // within this comparison, such as one difference found in both directions, are logged
        // once.
        printedLogs.clear();
        return result;
    }

    /**
     * Builds two case-insensitive maps from header name to value set, leaving out
     * headersToExclude, so value order and repeated values are ignored: two identical Vary lines
     * equal one. Location and a zero Content-Length are settled before the general comparison.
     */
    private boolean hasAnyNonEqualHeader(String originalTraceId, ShadowResponseContext response, String relativeShadowedUrl, CloseableHttpResponse shadowedResponse) {
        Map<String, Set<String>> mergedShadowHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Arrays.stream(shadowedResponse.getAllHeaders())
                .filter(header -> !headersToExclude.contains(header.getName()))
                .forEach(e -> mergedShadowHeaders.computeIfAbsent(e.getName(), k -> new HashSet<>()).add(e.getValue()));

        // Keys differing only in case fall on the same TreeMap entry, where the merge function
        // unions their values; values are turned into strings with toString.
        Map<String, Set<String>> mergedOriginalHeaders = response.headers().entrySet().stream()
                .filter(entry -> !headersToExclude.contains(entry.getKey()))
                .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue().stream().map(Object::toString).collect(Collectors.toSet()),
                                (a, b) -> { a.addAll(b); return a; },
                                () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)
                        )
                );

        // Location header part should be proceed differently because query parameters order and values can vary
        Set<String> originalHeaderLocation = mergedOriginalHeaders.remove(HttpHeaders.LOCATION);
        Set<String> shadowHeaderLocation = mergedShadowHeaders.remove(HttpHeaders.LOCATION);
        boolean hasNonEqualHeader = isNonEqualLocationHeader(originalTraceId, relativeShadowedUrl, originalHeaderLocation, shadowHeaderLocation);
        Set<String> originalContentLength = mergedOriginalHeaders.get(HttpHeaders.CONTENT_LENGTH);
        Set<String> shadowContentLength = mergedShadowHeaders.get(HttpHeaders.CONTENT_LENGTH);
        // Only a shadow Content-Length of 0 with no original header drops it from both maps; an
        // original 0 with no shadow header, or a shadow value of 12, still counts as a mismatch.
        if (shadowContentLength != null && shadowContentLength.contains("0") && originalContentLength == null) {
            log.trace("Content-Length header removed from both original and shadow headers.");
            mergedOriginalHeaders.remove(HttpHeaders.CONTENT_LENGTH);
            mergedShadowHeaders.remove(HttpHeaders.CONTENT_LENGTH);
        }
        // The |= form always runs the general comparison, so its mismatches are logged even when
        // Location already differed.
        hasNonEqualHeader |= isNonEqualHeaders(originalTraceId, relativeShadowedUrl, mergedOriginalHeaders, mergedShadowHeaders);
        return hasNonEqualHeader;
    }

    /**
     * Both absent counts as equal and one absent as different, logged only at debug. When both
     * exist, one value per set is used, chosen by HashSet iteration if there are several.
     * Identical strings match; otherwise the HttpUtils.stripQuery results are compared, and equal
     * stripped values still count as a match with a debug note.
     */
    private boolean isNonEqualLocationHeader(String originalTraceId, String relativeShadowedUrl, Set<String> originalHeaderLocation, Set<String> shadowHeaderLocation) {
        if (originalHeaderLocation == null && shadowHeaderLocation == null) {
            return false;
        }
        if (originalHeaderLocation == null || shadowHeaderLocation == null) {
            log.debug("Shadowing location header is different in query parameters for path: '{}'.\n{} header location is null.\nOriginated from :{}",
                    relativeShadowedUrl, originalHeaderLocation == null ? "Original" : "Shadow", originalTraceId);
            return true;
        }

        String originalLocationHeader =  originalHeaderLocation.stream().findFirst().orElse("");
        String shadowLocationHeader =  shadowHeaderLocation.stream().findFirst().orElse("");
        if (originalLocationHeader.equals(shadowLocationHeader)) {
           return false;
        }

        String originalHeaderStripped = HttpUtils.stripQuery(originalLocationHeader);
        String shadowHeaderStripped = HttpUtils.stripQuery(shadowLocationHeader);
        Set<String> originalStrippedSet = new HashSet<>();
        originalStrippedSet.add(originalHeaderStripped);
        Set<String> shadowStrippedSet = new HashSet<>();
        shadowStrippedSet.add(shadowHeaderStripped);
        Map<String, Set<String>> shadowContent = new HashMap<>();
        shadowContent.put(HttpHeaders.LOCATION, shadowStrippedSet);
        // Wrapping each stripped value in a one-element set reuses the general check and its
        // deduplicated warning; false keeps the original value in the expected slot.
        boolean hasNonEqualHeader = isNonEqualHeader(originalTraceId, relativeShadowedUrl, HttpHeaders.LOCATION, originalStrippedSet, shadowContent, false);
        if (!hasNonEqualHeader) {
            log.debug(String.format(LOCATION_HEADER_COMPARISON_MSG, relativeShadowedUrl, originalLocationHeader, shadowLocationHeader, originalTraceId));
        }
        return hasNonEqualHeader;
    }

    /**
     * Original against shadow finds headers missing from the shadow or differing, and shadow
     * against original finds headers only the shadow sent.
     */
    private static boolean isNonEqualHeaders(String originalTraceId, String relativeShadowedUrl, Map<String, Set<String>> mergedOriginalHeaders, Map<String, Set<String>> mergedShadowHeaders) {
        boolean hasNonEqualHeader = isNonEqualHeaderContent(originalTraceId, relativeShadowedUrl, mergedOriginalHeaders, mergedShadowHeaders, false);
        // A differing header is found in both passes, but both build the same message because the
        // side flag keeps the original as expected, so shouldPrintLog lets only the first through.
        hasNonEqualHeader |= isNonEqualHeaderContent(originalTraceId, relativeShadowedUrl, mergedShadowHeaders, mergedOriginalHeaders, true);
        return hasNonEqualHeader;
    }

    /**
     * Checks every entry without stopping at the first mismatch, so each differing header is
     * logged.
     */
    private static boolean isNonEqualHeaderContent(String originalTraceId, String relativeShadowedUrl, Map<String, Set<String>> headersMap, Map<String, Set<String>> mapToCompareWith, boolean isShadowContent) {
        boolean hasNonEqualHeader = false;
        for (Map.Entry<String, Set<String>> header : headersMap.entrySet()) {
            String headerName = header.getKey();
            Set<String> headerContent = header.getValue();
            hasNonEqualHeader |= isNonEqualHeader(originalTraceId, relativeShadowedUrl, headerName, headerContent, mapToCompareWith, isShadowContent);
        }
        return hasNonEqualHeader;
    }

    /**
     * Returns true when the header is absent from mapToCompareWith or its value set differs; the
     * flag only swaps format arguments so the original side always appears as expected.
     */
    private static boolean isNonEqualHeader(String originalTraceId, String relativeShadowedUrl, String headerName, Set<String> headerContent, Map<String, Set<String>> mapToCompareWith, boolean isHeaderContentIsShadowContent) {
        // headerContentStr must be used for prints only, there is no guarantee the values order is correct
        String headerContentStr = String.join(",", headerContent);
        // The lookup uses the map's comparator, case-insensitive for the maps built in
        // hasAnyNonEqualHeader; set equality ignores order, so values a,b and b,a match.
        Set<String> comparedContent = mapToCompareWith.get(headerName);
        if (comparedContent == null) {
            String logMessage;
            if (isHeaderContentIsShadowContent) {
                logMessage = String.format(HEADER_COMPARISON_IS_NULL_MSG, relativeShadowedUrl, headerName, null, headerContentStr, originalTraceId);
            } else {
                logMessage = String.format(HEADER_COMPARISON_IS_NULL_MSG, relativeShadowedUrl, headerName, headerContentStr, null, originalTraceId);
            }
            if (shouldPrintLog(logMessage)) {
                log.warn(logMessage);
            }
            return true;
        } else if (!comparedContent.equals(headerContent)) {
            // comparedContentStr must be used for prints only, there is no guarantee the values order is correct
            String comparedContentStr = String.join(",", comparedContent);
            String logMessage;
            if (isHeaderContentIsShadowContent) {
                logMessage = String.format(HEADER_COMPARISON_NON_EQUAL_MSG, relativeShadowedUrl, headerName, comparedContentStr, headerContentStr, originalTraceId);
            } else {
                logMessage = String.format(HEADER_COMPARISON_NON_EQUAL_MSG, relativeShadowedUrl, headerName, headerContentStr, comparedContentStr, originalTraceId);
            }
            if (shouldPrintLog(logMessage)) {
                log.warn(logMessage);
            }
            return true;
        }
        return false;
    }

    /**
     * Set.add returns false when the message is already present, so among concurrent callers only
     * the first adder logs a given text until the set is cleared.
     */
    private static boolean shouldPrintLog(String logMessage) {
        return printedLogs.add(logMessage);
    }

    /**
     * Counts a match labelled with the lower-cased package type, for example Maven gives
     * packageType=maven and result=match.
     */
    private void updateSuccessfulShadowMetric(String packageType) {
            shadowMetricRegistry.inc(
                    ShadowMetric.shadowedRequests,
                    Map.of(
                            ShadowMetricLabels.PACKAGE_TYPE.displayName, packageType.toLowerCase(),
                            ShadowMetricLabels.RESULT.displayName, MATCH.displayName
                    )
            );
    }

    private void updateFailureShadowByHeadersMetric(String packageType) {
        updateFailureShadowMetric(packageType, ShadowMetricLabels.ShadowMetricResultLabelType.HEADERS);
    }

    private void updateFailureShadowByStatusMetric(String packageType) {
        updateFailureShadowMetric(packageType, ShadowMetricLabels.ShadowMetricResultLabelType.STATUS);
    }

    private void updateFailureShadowMetric(String packageType, ShadowMetricLabels.ShadowMetricResultLabelType resultType) {
        shadowMetricRegistry.inc(
                ShadowMetric.shadowedRequests,
                Map.of(
                        ShadowMetricLabels.PACKAGE_TYPE.displayName, packageType.toLowerCase(),
                        ShadowMetricLabels.RESULT.displayName, resultType.displayName
                )
        );
    }

    /**
     * Returns a new list on each call with the cumulative counts of every label combination
     * recorded so far.
     */
    public List<Metric> collectMetrics() {
        return new LinkedList<>(shadowMetricRegistry.collectAndMap(
                List.of(shadowedRequests)
        ));
    }

    private static CloseableHttpClient buildClient() {
        HttpClientConfigurator httpClientConfigurator = new HttpClientConfigurator();
        httpClientConfigurator
                .connectionTimeout(shadowingConnectionTimeoutMillis.getInt())
                .maxTotalConnections(shadowingMaxTotalConnections.getInt())
                .socketTimeout(shadowingSocketTimeoutMillis.getInt());

        // Redirects are not followed, so a 3xx status and its Location header are compared exactly
        // as the shadow endpoint returned them.
        httpClientConfigurator.getConfig().setRedirectsEnabled(false);
        return httpClientConfigurator.build();
    }

    /**
     * Accepts any method string; the Lombok getter on method supplies getMethod, which
     * HttpRequestBase declares abstract.
     */
    @Getter
    static class HttpRequest extends HttpRequestBase {
        private final String method;

        public HttpRequest(final URI uri, final String method) {
            super();
            setURI(uri);
            this.method = method;
        }

        public HttpRequest(final String uri, final String method) {
            this(URI.create(uri), method);
        }

        public HttpRequest(ContainerRequestContext request) {
            this(request.getUriInfo().getRequestUri().toString(), request.getMethod());
        }

        /**
         * Adds one header line per value, so a multi-valued entry is sent as repeated headers.
         */
        public void copyHeaders(MultivaluedMap<String, String> headers) {
            headers.forEach((key, value) -> {
                for (String internalValue : value) {
                    addHeader(key, internalValue);
                }
            });
        }

        @Override
        public String toString() {
            return "HttpRequest{" +
                    "method='" + method + '\'' +
                    ", headers=" + Arrays.toString(headergroup.getAllHeaders()) +
                    '}';
        }
    }
}
