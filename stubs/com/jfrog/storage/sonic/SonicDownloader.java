// Stand-in for the outside parallel download library: the members this program calls.
package com.jfrog.storage.sonic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpInetConnection;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Downloads a file in parts at once with HTTP range requests: the parts are written into one file in the
 * download folder by up to {@code threadsPerRequest} threads of a shared pool; then the file's checksums are
 * computed. A part answered 408, 429 or 5xx (500, 502, 503, 504) is retried a few times; any other answer but
 * 206, or an I/O failure, fails the download. Downloads beyond the configured limit are refused.
 */
public class SonicDownloader implements AutoCloseable {

    private static final Set<Integer> RETRYABLE = Set.of(408, 429, 500, 502, 503, 504);
    private static final int MAX_PART_ATTEMPTS = 4;

    private final ParallelDownloadConfig config;
    private final ThreadPoolExecutor executor;
    private final ParallelDownloadMetrics metrics;

    public SonicDownloader(ParallelDownloadConfig config) {
        this.config = config;
        int poolSize = Math.max(1, config.getPoolSize());
        AtomicInteger threads = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "parallel-download-" + threads.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        this.executor.allowCoreThreadTimeOut(true);
        AtomicReference<ParallelDownloadMetrics> self = new AtomicReference<>();
        this.metrics = new ParallelDownloadMetrics(executor,
                () -> self.get().getActiveDownloads() >= Math.max(1, config.getMaxParallelDownloads()));
        self.set(metrics);
    }

    public ParallelDownloadMetrics getMetrics() {
        return metrics;
    }

    /**
     * Downloads the file of the given size from the URI with the given request headers (null for none).
     */
    public DownloadResult download(CloseableHttpClient httpClient, URI uri, long fileSize,
            Collection<Map.Entry<String, String>> headers) throws IOException {
        AtomicInteger active = metrics.activeDownloads();
        if (active.incrementAndGet() > Math.max(1, config.getMaxParallelDownloads())) {
            active.decrementAndGet();
            throw new IOException("Parallel download limit reached, refusing " + uri);
        }
        File file = null;
        try {
            File dir = config.getDownloadDir();
            Files.createDirectories(dir.toPath());
            file = File.createTempFile("download-", ".tmp", dir);
            AtomicReference<String> remoteIp = new AtomicReference<>();
            downloadParts(httpClient, uri, fileSize, headers, file, remoteIp);
            DownloadResult result = checksum(file, fileSize, remoteIp.get());
            metrics.downloadSucceeded(fileSize);
            return result;
        } catch (IOException | RuntimeException e) {
            metrics.downloadFailed();
            if (file != null) {
                Files.deleteIfExists(file.toPath());
            }
            throw e;
        } finally {
            active.decrementAndGet();
        }
    }

    private void downloadParts(CloseableHttpClient httpClient, URI uri, long fileSize,
            Collection<Map.Entry<String, String>> headers, File file, AtomicReference<String> remoteIp)
            throws IOException {
        long partSize = Math.max(1, config.getPartSizeBytes());
        int parts = (int) Math.max(1, (fileSize + partSize - 1) / partSize);
        int workers = Math.max(1, Math.min(config.getThreadsPerRequest(), parts));
        AtomicInteger nextPart = new AtomicInteger();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(fileSize);
            FileChannel channel = raf.getChannel();
            List<Future<Void>> futures = new ArrayList<>();
            for (int i = 0; i < workers; i++) {
                futures.add(executor.submit(() -> {
                    int part;
                    while ((part = nextPart.getAndIncrement()) < parts) {
                        long start = part * partSize;
                        long end = Math.min(fileSize, start + partSize) - 1;
                        downloadPart(httpClient, uri, headers, channel, start, end, remoteIp);
                    }
                    return null;
                }));
            }
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    futures.forEach(f -> f.cancel(true));
                    throw new IOException("Interrupted while downloading " + uri, e);
                } catch (ExecutionException e) {
                    futures.forEach(f -> f.cancel(true));
                    Throwable cause = e.getCause();
                    throw cause instanceof IOException io ? io : new IOException(cause);
                }
            }
        }
    }

    private void downloadPart(CloseableHttpClient httpClient, URI uri, Collection<Map.Entry<String, String>> headers,
            FileChannel channel, long start, long end, AtomicReference<String> remoteIp) throws IOException {
        for (int attempt = 1; ; attempt++) {
            HttpGet get = new HttpGet(uri);
            if (headers != null) {
                headers.forEach(header -> get.addHeader(header.getKey(), header.getValue()));
            }
            get.setHeader("Range", "bytes=" + start + "-" + end);
            HttpClientContext context = HttpClientContext.create();
            int status;
            try (CloseableHttpResponse response = httpClient.execute(get, context)) {
                status = response.getStatusLine().getStatusCode();
                if (status == 206 && response.getEntity() != null) {
                    rememberRemoteIp(context, remoteIp);
                    try (InputStream in = response.getEntity().getContent()) {
                        writePart(in, channel, start, end - start + 1);
                    }
                    metrics.partStatus(String.valueOf(status));
                    return;
                }
            } catch (IOException e) {
                metrics.partFailed("IOException");
                throw e;
            }
            metrics.partStatus(String.valueOf(status));
            if (RETRYABLE.contains(status) && attempt < MAX_PART_ATTEMPTS) {
                metrics.partRetried(String.valueOf(status));
                sleepBeforeRetry(attempt);
                continue;
            }
            metrics.partFailed(String.valueOf(status));
            throw new IOException("Part " + start + "-" + end + " of " + uri + " answered " + status);
        }
    }

    private void writePart(InputStream in, FileChannel channel, long position, long length) throws IOException {
        byte[] buffer = new byte[Math.max(8192, config.getPartBufferSizeBytes())];
        long written = 0;
        int read;
        while (written < length && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length - written))) != -1) {
            ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, read);
            while (bytes.hasRemaining()) {
                written += channel.write(bytes, position + written);
            }
        }
        if (written != length) {
            throw new IOException("Part at " + position + " ended after " + written + " of " + length + " bytes");
        }
    }

    private DownloadResult checksum(File file, long fileSize, String remoteIp) throws IOException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[Math.max(8192, config.getChecksumBufferSizeBytes())];
            try (InputStream in = Files.newInputStream(file.toPath())) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sha1.update(buffer, 0, read);
                    sha256.update(buffer, 0, read);
                    md5.update(buffer, 0, read);
                }
            }
            HexFormat hex = HexFormat.of();
            return new DownloadResult(file, fileSize, hex.formatHex(sha1.digest()), hex.formatHex(sha256.digest()),
                    hex.formatHex(md5.digest()), remoteIp);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void rememberRemoteIp(HttpClientContext context, AtomicReference<String> remoteIp) {
        if (remoteIp.get() == null && context.getAttribute(HttpCoreContext.HTTP_CONNECTION) instanceof HttpInetConnection connection
                && connection.getRemoteAddress() != null) {
            remoteIp.compareAndSet(null, connection.getRemoteAddress().getHostAddress());
        }
    }

    private static void sleepBeforeRetry(int attempt) throws IOException {
        try {
            Thread.sleep(200L * attempt);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting to retry a part", e);
        }
    }

    /**
     * Stops the thread pool; running downloads are interrupted.
     */
    @Override
    public void close() {
        executor.shutdownNow();
    }
}
