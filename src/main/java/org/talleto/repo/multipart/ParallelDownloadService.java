package org.talleto.repo.multipart;

import com.jfrog.storage.sonic.DownloadResult;
import com.jfrog.storage.sonic.ParallelDownloadConfig;
import com.jfrog.storage.sonic.ParallelDownloadMetrics;
import com.jfrog.storage.sonic.SonicDownloader;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.request.DownloadPerfCounters;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.NullRequestContext;
import org.talleto.request.RequestContext;
import org.talleto.request.RequestThreadLocal;
import org.talleto.service.SmartRepoService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that handles parallel multipart downloads for remote repositories.
 */
@Slf4j
@Service
public class ParallelDownloadService {

    // Context attribute keys
    public static final String RCD_EXPECTED_SHA1 = "ARTIFACTORY_RCD_EXPECTED_SHA1";
    // Response context markers
    public static final String RCD_SUPPORTS_RANGE = "ARTIFACTORY_RCD_SUPPORTS_RANGE";

    /**
     * Null until the first parallel download or an explicit setDownloader. It is read and written
     * under this object's lock, except in destroy().
     */
    private SonicDownloader downloader;

    /**
     * Optional. Without a registry, downloads still run, but no meters are registered.
     */
    @Autowired(required = false)
    private MeterRegistry meterRegistry;

    @Autowired
    private SmartRepoService smartRepoService;

    void setSmartRepoService(SmartRepoService smartRepoService) {
        this.smartRepoService = smartRepoService;
    }

    /**
     * Sets the downloader.
     */
    synchronized void setDownloader(SonicDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Sets the meter registry for metrics binding.
     */
    void setMeterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * Closes only a downloader that was actually created or set. A service that never downloaded
     * has nothing to shut down.
     */
    @PreDestroy
    public void destroy() {
        if (downloader != null) {
            log.info("Shutting down parallel download service");
            downloader.close();
        }
    }

    /**
     * Check if a file size meets the minimum threshold to use parallel downloads.
     *
     * @param fileSize file size in bytes.
     * @return true if the file meets the minimum size threshold.
     */
    private boolean meetsMinimumSize(long fileSize) {
        // The threshold is inclusive. With a 100 MB minimum, a file of exactly 100 MB qualifies.
        return fileSize >= ConstantValues.remoteConcurrentDownloadsMinFileSizeBytes.getLong();
    }

    /**
     * Check if there is sufficient disk space for parallel downloads.
     *
     * @param fileSize file size in bytes.
     * @return true if there is sufficient disk space.
     */
    private boolean hasSufficientDiskSpace(long fileSize) {
        // remote-temp may not exist before the first download, and getUsableSpace reports 0 for a
        // missing path. So the data dir that would hold it is measured instead.
        File downloadDir = getDownloadDir();
        // Use downloadDir if exists, otherwise check parent (data dir)
        File spaceCheckDir = downloadDir.exists() ? downloadDir : downloadDir.getParentFile();
        // Free space must be at least twice the file size. For example, a 500 MB file needs 1000
        // MB usable.
        long usableSpace = spaceCheckDir.getUsableSpace();

        // Require 2x file size
        if (usableSpace < fileSize * 2) {
            log.warn("Insufficient disk space for parallel download: need {}MB, have {}MB",
                    (fileSize * 2) / (1024 * 1024), usableSpace / (1024 * 1024));
            return false;
        }
        return true;
    }

    /**
     * Lazily initializes the downloader.
     */
    private synchronized SonicDownloader getDownloader() {
        // Config values are read once, when the downloader is built. Later changes to them do not
        // reach an existing downloader.
        if (downloader == null) {
            downloader = createDownloader();
        }
        return downloader;
    }

    /**
     * Creates and configures the SonicDownloader with current configuration values.
     */
    SonicDownloader createDownloader() {
        ParallelDownloadConfig config = ParallelDownloadConfig.builder()
                .threadsPerRequest(ConstantValues.remoteConcurrentDownloadsThreadsPerRequest.getInt())
                .partSizeBytes(ConstantValues.remoteConcurrentDownloadsPartSizeBytes.getLong())
                .poolSize(ConstantValues.remoteConcurrentDownloadsThreadPoolSize.getInt())
                .maxParallelDownloads(ConstantValues.remoteConcurrentDownloadsLimit.getInt())
                .partBufferSizeBytes(ConstantValues.remoteConcurrentDownloadsPartBufferSizeBytes.getInt())
                .checksumBufferSizeBytes(ConstantValues.remoteConcurrentDownloadsChecksumBufferSizeBytes.getInt())
                .downloadDir(getDownloadDir())
                .build();

        // Meters are bound to this instance, so a downloader injected through setDownloader gets
        // none.
        SonicDownloader service = new SonicDownloader(config);
        bindMetrics(service);
        return service;
    }

    /**
     * Gets the download directory for parallel downloads: remote-temp under the data dir.
     */
    private File getDownloadDir() {
        return new File(ArtifactoryHome.get().getDataDir(), "remote-temp");
    }

    /**
     * Registers Micrometer metrics for the downloader.
     */
    private void bindMetrics(SonicDownloader service) {
        if (meterRegistry == null) {
            log.debug("MeterRegistry not available, skipping parallel download metrics registration");
            return;
        }

        // A registration failure is logged and swallowed so that downloads are never blocked by
        // metrics. Meters registered before the failure stay registered.
        try {
            ParallelDownloadMetrics metrics = service.getMetrics();

            // Executor metrics
            ThreadPoolExecutor executor = metrics.getExecutor();
            // Gauges sample the executor at scrape time. Monotonic totals use FunctionCounter
            // instead.
            Gauge.builder("remote.concurrent.download.executor.threads.active", executor,
                    ThreadPoolExecutor::getActiveCount)
                    .register(meterRegistry);
            Gauge.builder("remote.concurrent.download.executor.pool.size", executor,
                    ThreadPoolExecutor::getPoolSize)
                    .register(meterRegistry);
            FunctionCounter.builder("remote.concurrent.download.executor.completed", executor,
                    ThreadPoolExecutor::getCompletedTaskCount)
                    .register(meterRegistry);

            // Parallel download lifecycle metrics
            Gauge.builder("remote.concurrent.download.in.progress", metrics,
                    ParallelDownloadMetrics::getActiveDownloads)
                    .register(meterRegistry);

            FunctionCounter.builder("remote.concurrent.download.success", metrics,
                    ParallelDownloadMetrics::getSuccessCount)
                    .register(meterRegistry);

            FunctionCounter.builder("remote.concurrent.download.failed", metrics,
                    ParallelDownloadMetrics::getFailedCount)
                    .register(meterRegistry);

            FunctionCounter.builder("remote.concurrent.download.bytes", metrics,
                    ParallelDownloadMetrics::getTotalBytes)
                    .register(meterRegistry);

            // Parts by status
            FunctionCounter.builder("remote.concurrent.download.parts.completed", metrics,
                    m -> m.getPartsForStatus(ParallelDownloadMetrics.PART_COMPLETED_KEY))
                    .description("Successful part downloads (HTTP 206)")
                    .register(meterRegistry);

            // Per-reason retry counters
            String[] retryReasons = {"408", "429", "500", "502", "503", "504"};
            // Each reason is its own counter under one name, told apart by the reason tag. Only
            // the reasons listed here are exported.
            for (String reason : retryReasons) {
                FunctionCounter.builder("remote.concurrent.download.parts.retries", metrics,
                        m -> m.getPartRetriesForReason(reason))
                        .tag("reason", reason)
                        .description("Part downloads retried by reason")
                        .register(meterRegistry);
            }

            // Suspension gauge (1 = suspended, 0 = active)
            Gauge.builder("remote.concurrent.download.suspended", metrics,
                    m -> m.getSuspensionSupplier().getAsBoolean() ? 1.0 : 0.0)
                    .description("1 when parallel download is suspended (backpressure), 0 otherwise")
                    .register(meterRegistry);

            // Non-retryable failure counters (by reason: status code or "IOException")
            String[] nonRetryableReasons = {"200", "400", "401", "403", "404", "IOException"};
            // Same tagging scheme as the retry counters. "IOException" is a reason label alongside
            // the status codes.
            for (String reason : nonRetryableReasons) {
                FunctionCounter.builder("remote.concurrent.download.parts.nonretryable", metrics,
                        m -> m.getPartNonRetryableFailuresForReason(reason))
                        .tag("reason", reason)
                        .description("Non-retryable part failures")
                        .register(meterRegistry);
            }

            // Configuration gauges
            Gauge.builder("remote.concurrent.download.enabled", () ->
                    ConstantValues.remoteConcurrentDownloadsEnabled.getBoolean() ? 1 : 0)
                    .description("Sonic downloads enabled (1=enabled, 0=disabled)")
                    .register(meterRegistry);

            // These read the constant at every scrape, so they can differ from the values the
            // current downloader was built with.
            Gauge.builder("remote.concurrent.download.min.file.size.bytes", () ->
                    ConstantValues.remoteConcurrentDownloadsMinFileSizeBytes.getLong())
                    .description("Minimum file size in bytes for parallel downloads")
                    .register(meterRegistry);

            Gauge.builder("remote.concurrent.download.threads.per.request", () ->
                    ConstantValues.remoteConcurrentDownloadsThreadsPerRequest.getInt())
                    .description("Number of threads used per parallel download request")
                    .register(meterRegistry);

            log.debug("Parallel download metrics registered");
        } catch (Exception e) {
            log.warn("Failed to register parallel download metrics: {}", e.getMessage());
        }
    }

    /**
     * Determines if parallel download should be used for the given request.
     *
     * <p>This method caches the file size (and, for smart repos, the expected SHA1)
     * in the request context.</p>
     *
     * @param requestContext the request context.
     * @param repoKey        the repository key.
     * @param repoType       the repository type.
     * @param retrieveInfo   supplier to retrieve repo resource info (called lazily).
     * @return true if parallel download should be used.
     */
    public boolean shouldUseParallelDownload(RequestContext requestContext, String repoKey,
                                             RepoType repoType, Supplier<RepoResource> retrieveInfo) {
        // A NullRequestContext has no per-request attributes to cache the size in or read the
        // range marker from.
        if (requestContext instanceof NullRequestContext) {
            return false;
        }

        // Check master switch
        if (retrieveInfo == null || !ConstantValues.remoteConcurrentDownloadsEnabled.getBoolean()) {
            // Without a supplier, the size cannot be resolved when the context has no cached
            // value.
            return false;
        }

        // Check repo type
        if (!isRepoTypeAllowed(repoType)) {
            log.debug("Parallel download skipped - repo type not allowed: {}", repoType);
            return false;
        }

        // Check if smart repo (needed early for size resolution)
        boolean isSmartRepo = smartRepoService.isSmartRepo(repoKey);

        // Check smart repo requirement
        if (ConstantValues.remoteConcurrentDownloadsSmartRepoOnly.getBoolean() && !isSmartRepo) {
            log.debug("Parallel download skipped - not a smart repo: {}", repoKey);
            return false;
        }

        // Resolve file size, supports range requests, and disk space
        long fileSize = resolveFileSize(requestContext, retrieveInfo, isSmartRepo);
        // -1 means the size is unknown or unparsable. Either case falls back to the standard
        // download.
        if (fileSize < 0 || !meetsMinimumSize(fileSize)) {
            return false;
        }

        // Checked after size resolution, so the fileSize attribute is cached in the context even
        // when this request is then rejected.
        if (!supportsRangeRequests(requestContext)) {
            return false;
        }
        // Done last because it touches the filesystem.
        if (!hasSufficientDiskSpace(fileSize)) {
            return false;
        }

        return true;
    }

    /**
     * Resolves the file size from the request context (cached) or via retrieveInfo.
     * Also stores the file size and expected SHA1 (from resource info) in the context cache.
     *
     * @return the file size in bytes, or -1 if unavailable.
     */
    private long resolveFileSize(RequestContext requestContext, Supplier<RepoResource> retrieveInfo,
                                 boolean isSmartRepo) {
        // Check cache first
        String fileSizeStr = requestContext.getAttribute("fileSize");
        // A malformed cached value returns -1 without consulting the supplier.
        if (fileSizeStr != null) {
            try {
                return Long.parseLong(fileSizeStr);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        // Fallback to retrieveInfo if cache not populated
        try {
            // Reached only when no size is cached. Any exception here, including a null resource,
            // yields -1.
            RepoResource info = retrieveInfo.get();
            long fileSize = info.getSize();
            // downloadResourceMultipart requires this attribute and skips the download if it is
            // absent.
            requestContext.setAttribute("fileSize",
                    String.valueOf(fileSize));

            // Cache expected SHA1 from resource info for post-download verification
            if (isSmartRepo) {
                // Only smart repos get an expected SHA1. A blank value is not stored, which
                // disables verification for this request.
                String expectedSha1 = info.getInfo().getSha1();
                if (StringUtils.isNotBlank(expectedSha1)) {
                    requestContext.setAttribute(RCD_EXPECTED_SHA1, expectedSha1);
                }
            }

            return fileSize;
        } catch (Exception e) {
            log.debug("Could not get resource info for parallel download", e);
            return -1;
        }
    }

    private boolean supportsRangeRequests(RequestContext requestContext) {
        // Only a value of "true" (case-insensitive) counts. A missing marker means no Range
        // support.
        String supportsRange = requestContext.getAttribute(RCD_SUPPORTS_RANGE);
        if (!Boolean.parseBoolean(supportsRange)) {
            log.debug("Parallel download skipped - server does not support Range requests");
            return false;
        }
        return true;
    }

    private boolean isRepoTypeAllowed(RepoType repoType) {
        String allowedTypes = ConstantValues.remoteConcurrentDownloadsAllowedRepoTypes.getString();
        // A blank list allows every repo type.
        if (StringUtils.isBlank(allowedTypes)) {
            return true;
        }

        // Entries are comma-separated and trimmed, so "a, b" and "a,b" match the same types.
        return Arrays.stream(allowedTypes.split(","))
                .map(String::trim)
                .map(RepoType::fromType)
                .anyMatch(allowed -> allowed == repoType);
    }

    /**
     * Downloads a resource using parallel multipart download.
     *
     * @param uri            the download URI.
     * @param requestContext the request context.
     * @param httpClient     the HTTP client.
     * @param requestHeaders headers to send with the request (e.g., Authorization).
     * @return the DownloadResult, or null if download fails.
     */
    public DownloadResult downloadResourceMultipart(URI uri, RequestContext requestContext,
                                                    CloseableHttpClient httpClient,
                                                    @Nullable HeadersMultiMap requestHeaders) {
        try {
            String fileSizeStr = requestContext.getAttribute("fileSize");
            // shouldUseParallelDownload must have cached the size first. Without it, the caller
            // falls back.
            if (fileSizeStr == null) {
                log.warn("Parallel download skipped - fileSize not in context: {}", uri);
                return null;
            }

            // A malformed value throws here and is turned into null by the catch below.
            long fileSize = Long.parseLong(fileSizeStr);

            log.debug("Starting parallel download: url={}, size={}MB", uri, fileSize / (1024 * 1024));

            long startTime = System.currentTimeMillis();
            // When no headers are given, null is passed rather than an empty list.
            DownloadResult result = getDownloader().download(
                    httpClient, uri, fileSize, requestHeaders == null ? null : requestHeaders.entries()
            );
            long totalDuration = System.currentTimeMillis() - startTime;

            // Timing is recorded before verification, so downloads later rejected for a SHA1
            // mismatch are still counted.
            DownloadPerfCounters counters = RequestThreadLocal.getDownloadPerfCounters(true);
            if (counters != null) {
                counters.addRemoteDownloadTime(totalDuration);
                counters.addExternalWaitTime("remote", totalDuration);
            }

            // Post-download verification: compare expected SHA1 with calculated SHA1
            String expectedSha1 = requestContext.getAttribute(RCD_EXPECTED_SHA1);
            // Compared case-insensitively, so upper- and lower-case hex digests match.
            if (StringUtils.isNotBlank(expectedSha1)) {
                if (!expectedSha1.equalsIgnoreCase(result.getSha1())) {
                    log.warn("SHA1 mismatch for {}: expected={}, calculated={}, falling back to standard download",
                            uri, expectedSha1, result.getSha1());
                    // The result is closed here, because returning null leaves the caller nothing
                    // to release.
                    IOUtils.closeQuietly(result);
                    return null;
                }
            }

            return result;

        } catch (Exception e) {
            // Every failure maps to null, which callers treat as a signal to use the standard
            // download.
            log.warn("Parallel download failed for {}: {}, falling back to standard download",
                    uri, e.getMessage(), e);
            return null;
        }
    }
}
