/*
 * Drives generic remote repositories against a JDK HTTP server on localhost. The server serves
 * fixed files with byte-range support, asks for Basic credentials under /secure, stalls under
 * /slow and redirects /redirect back to /files. A second local server acts as a forward proxy: it
 * logs the absolute request URI and hands the exchange to the same handler. Startup properties
 * turn on the header audit, the outbound request log, the redirect guard and concurrent downloads
 * with a 10,000-byte threshold and 4,096-byte parts, and setup registers a proxy and five remotes.
 * The shared request list is cleared before each test, and no two tests fetch the same path
 * through the same repository, so no test finds its file already cached by another.
 */
package org.talleto.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.remote.interceptor.RemoteRepoOutboundHeaderAuditService;
import org.talleto.repo.remote.interceptor.UrlVerifierRemoteInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.storage.db.devopsagent.requestlog.service.OutboundRequestLogService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;

/**
 * Remote repositories against a small upstream on localhost: the client's credentials, proxy and timeout, the
 * instrumentation of every exchange (user agent, timer, header audit, outbound request log), the redirect guard, enforced, the remote download hooks and the parallel download of big files.
 */
class HttpRepoUpstreamTest {
    /**
     * 20,000 bytes is above the 10,000-byte threshold, so with 4,096-byte parts the download
     * splits into five ranges, the last one 3,616 bytes long (16,384 to 19,999).
     */
    static final byte[] BIG = new byte[20_000];
    /**
     * Upstream content keyed by request path. The repositories' URLs supply the /files or /secure
     * part, so a.txt through gen-remote is served from /files/a.txt.
     */
    static final Map<String, byte[]> files = Map.of("/files/a.txt", "plain bytes".getBytes(StandardCharsets.UTF_8),
            "/files/t.txt", "thread bytes".getBytes(StandardCharsets.UTF_8), "/files/big.bin", BIG, "/secure/s.txt", "secret bytes".getBytes(StandardCharsets.UTF_8));
    /**
     * Each upstream request as method, path and any Range header, plus "proxied" entries from the
     * proxy; cleared before every test.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Value of each header from the most recent request, keyed by lower-cased name, so a test can
     * read the user agent whatever case the server reports.
     */
    static final Map<String, String> lastHeader = new ConcurrentHashMap<>();
    @TempDir
    static File homeDir;
    static HttpServer upstream;
    static HttpServer proxy;
    static String base;
    static TestProgram program;
    static InternalRepositoryService repositoryService;

    @BeforeAll
    static void start() throws IOException {
        // Filled in setup because the array is static final. The single byte 1 at 12,345 falls
        // inside the 12,288 to 16,383 part, so a part written at the wrong offset changes the
        // compared content.
        Arrays.fill(BIG, (byte) 7);
        BIG[12_345] = 1;
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", HttpRepoUpstreamTest::serve);
        upstream.start();
        proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Requests through a forward proxy arrive with the absolute URL as their URI, so the
        // logged entry carries the full upstream address; the same handler then answers as the
        // upstream would.
        proxy.createContext("/", exchange -> {
            requests.add("proxied " + exchange.getRequestURI());
            serve(exchange);
        });
        proxy.start();
        base = "http://localhost:" + upstream.getAddress().getPort();
        // Written before startup so the flags hold from the first request. The size settings give
        // the five-part split that the big-file test expects.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.remoteRepoOutboundHeadersAuditEnabled=true\n"
                        + "artifactory.devopsTroubleshootingEnabled=true\n"
                        + "artifactory.httpRepoRedirectSsrfGuardEnabled=true\n"
                        + "artifactory.remoteConcurrentDownloadsEnabled=true\n"
                        + "artifactory.remoteConcurrentDownloadsMinFileSizeBytes=10000\n"
                        + "artifactory.remoteConcurrentDownloadsPartSizeBytes=4096\n"));
        repositoryService = program.bean(InternalRepositoryService.class);
        // The proxy is registered in the central configuration under test-proxy before
        // proxied-remote, which refers to it by that key, is created.
        ProxyDescriptor proxyDescriptor = new ProxyDescriptor();
        proxyDescriptor.setKey("test-proxy");
        proxyDescriptor.setHost("localhost");
        proxyDescriptor.setPort(proxy.getAddress().getPort());
        CentralConfigService central = program.bean(CentralConfigService.class);
        program.bean(SecurityService.class).doAsSystem(() -> {
            CentralConfigDescriptorImpl descriptor = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
            descriptor.getProxies().put("test-proxy", proxyDescriptor);
            central.saveEditedDescriptorAndReload(descriptor);
        });
        RemoteRepoConfig secure = remote("secure-remote", "/secure");
        secure.getRepoTypeConfig().setUsername("u");
        // The password is stored encrypted, as the next check confirms. If the upstream accepts
        // the Basic credentials, the client must have decrypted the password before sending it.
        secure.getRepoTypeConfig().setPassword(CryptoHelper.encryptIfNeeded(ArtifactoryHome.get(), "pw"));
        assertNotEquals("pw", secure.getRepoTypeConfig().getPassword());
        RemoteRepoConfig slow = remote("slow-remote", "/slow");
        // 300 ms is far below the 2,000 ms the /slow handler sleeps, so the request must fail on
        // the socket timeout.
        slow.getRepoTypeConfig().setSocketTimeoutMillis(300);
        RemoteRepoConfig proxied = remote("proxied-remote", "/files");
        proxied.getRepoTypeConfig().setProxyRef("test-proxy");
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.<RepoConfig>of(
                remote("gen-remote", "/files"), secure, slow, proxied, remote("redirect-remote", "/redirect")), false));
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
        proxy.stop(0);
    }

    @BeforeEach
    void reset() {
        requests.clear();
    }

    static RemoteRepoConfig remote(String key, String path) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(RepoType.Generic);
        remote.getRepoTypeConfig().setUrl(base + path);
        return remote;
    }

    /**
     * Serves the files (with byte ranges), asks for credentials under /secure, waits under /slow and
     * redirects /redirect/x to /files/x.
     */
    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        // Records headers before any early return, so the redirect, challenge and missing-file
        // answers also leave their request headers.
        exchange.getRequestHeaders().forEach((name, values) -> lastHeader.put(name.toLowerCase(), values.getFirst()));
        // Added to every answer so the outbound header audit has a known upstream header to
        // report.
        exchange.getResponseHeaders().add("X-Upstream-Marker", "yes");
        if (path.startsWith("/redirect/")) {
            // The redirect points back at this same localhost server, which is the loopback target
            // the redirect guard is expected to refuse.
            exchange.getResponseHeaders().add("Location", base + path.replace("/redirect/", "/files/"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/slow/")) {
            sleep();
        }
        // The exact Basic value for user u and password pw. Any other or missing Authorization
        // header gets a 401 with a challenge.
        String expected = "Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes(StandardCharsets.UTF_8));
        if (path.startsWith("/secure/") && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"up\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        byte[] body = files.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Advertising byte ranges lets the client split big files into ranged parts.
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        int status = 200;
        if (range != null) {
            // Expects a closed range: bytes=4096-8191 becomes bytes 4,096 through 8,191 inclusive,
            // a 4,096-byte body sent with status 206.
            String[] bounds = range.substring("bytes=".length()).split("-");
            body = Arrays.copyOfRange(body, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1);
            status = 206;
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // Set explicitly so that a HEAD answer, which is sent with no body, still reports the
        // file's size.
        exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    static void sleep() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the outbound request log rows of one repository in insertion order, each formatted as
     * method, status and URL.
     */
    static List<String> outboundLog(String repoKey) {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = program.bean(ArtifactoryJdbcHelper.class).executeSelectForSmallResults(
                "SELECT http_method, status_code, request_url FROM outbound_request_logs WHERE repo_key = ? ORDER BY id",
                repoKey)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /**
     * Polls every 50 ms and fails after 10 seconds; used for results that are written in the
     * background.
     */
    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the info and then the content. Bytes are read as ISO-8859-1, where each byte maps to
     * one character, so binary content compares exactly.
     */
    static String download(String repoKey, String path, InternalRequestContext context) throws Exception {
        RemoteRepo<?, ?> remote = repositoryService.remoteRepositoryByKey(repoKey);
        RepoResource resource = remote.getInfo(context);
        assertTrue(resource.isFound(), repoKey + "/" + path + " found");
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(context, remote, resource)) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Uses a NullRequestContext; the parallel download test passes a DownloadRequestContext
     * instead.
     */
    static String download(String repoKey, String path) throws Exception {
        return download(repoKey, path, new NullRequestContext(RepoPathFactory.create(repoKey, path)));
    }

    @Test
    void everyExchangeIsInstrumented() throws Exception {
        MeterRegistry meters = program.context().beanForType("applicationMeterRegistry", MeterRegistry.class);
        // Sums the counts of all http.time.remote timers before the download, because other tests
        // may already have recorded exchanges.
        long timed = meters.find("http.time.remote").timers().stream().mapToLong(timer -> timer.count()).sum();
        assertEquals("plain bytes", download("gen-remote", "a.txt"));
        assertEquals(List.of("HEAD /files/a.txt", "GET /files/a.txt"), requests);
        assertTrue(lastHeader.get("user-agent").startsWith("Talleto/"), lastHeader.get("user-agent"));
        // One timer sample per exchange, so the HEAD and the GET add 2.
        assertEquals(timed + 2, meters.find("http.time.remote").timers().stream().mapToLong(timer -> timer.count()).sum());
        // The JDK server sends header names with only the first letter capitalized, which is why
        // the audit holds X-upstream-marker.
        assertTrue(program.bean(RemoteRepoOutboundHeaderAuditService.class).getHeaderNames("gen-remote")
                .contains("X-upstream-marker"), "audited upstream headers");
        // Flushes pending log entries, then polls because rows may land after flush returns. Only
        // rows for a.txt are compared, since other gen-remote downloads share the log.
        program.bean(OutboundRequestLogService.class).flush();
        awaitTrue(() -> outboundLog("gen-remote").stream().filter(row -> row.endsWith("/a.txt")).toList().equals(List.of("HEAD 200 " + base + "/files/a.txt",
                "GET 200 " + base + "/files/a.txt")));
    }

    @Test
    void storedPasswordIsDecryptedAndSentToTheUpstream() throws Exception {
        assertEquals("secret bytes", download("secure-remote", "s.txt"));
        // Each request is first tried without credentials. The 401 challenge makes the client
        // repeat it with Basic credentials, giving two HEADs and two GETs.
        assertEquals(List.of("HEAD /secure/s.txt", "HEAD /secure/s.txt", "GET /secure/s.txt", "GET /secure/s.txt"),
                requests, "each request retried with the credentials after the upstream's challenge");
    }

    @Test
    void requestsGoThroughTheNamedProxy() throws Exception {
        assertEquals("plain bytes", download("proxied-remote", "a.txt"));
        // The first recorded request is the proxy's entry, carrying the absolute upstream URL.
        assertEquals("proxied " + base + "/files/a.txt", requests.getFirst());
    }

    @Test
    void slowUpstreamTimesOutAfterTheRepositorySocketTimeout() {
        long start = System.currentTimeMillis();
        RemoteRepo<?, ?> slow = repositoryService.remoteRepositoryByKey("slow-remote");
        // When the socket times out, the info lookup reports not found instead of throwing.
        assertFalse(slow.getInfo(new NullRequestContext(RepoPathFactory.create("slow-remote", "x.txt"))).isFound());
        // 1,500 ms leaves room above the 300 ms timeout yet stays below the 2,000 ms the upstream
        // waits.
        assertTrue(System.currentTimeMillis() - start < 1500, "gave up before the upstream answered");
    }

    @Test
    void redirectGuardRefusesRedirectsToLoopbackTargets() {
        RemoteRepo<?, ?> remote = repositoryService.remoteRepositoryByKey("redirect-remote");
        // Only the first HEAD is recorded; the 302 back to localhost is not followed to
        // /files/a.txt.
        assertFalse(remote.getInfo(new NullRequestContext(RepoPathFactory.create("redirect-remote", "a.txt"))).isFound());
        assertEquals(List.of("HEAD /redirect/a.txt"), requests, "the redirect to this host is not followed");
    }

    @Test
    void urlVerifierHookRefusesDownloadsFromLinkLocalUpstreams() {
        UrlVerifierRemoteInterceptor hook = program.bean(UrlVerifierRemoteInterceptor.class);
        RemoteRepoConfig metadataEndpoint = remote("meta-remote", "/");
        // A link-local upstream URL, which the hook refuses; the localhost repository below is
        // allowed.
        metadataEndpoint.getRepoTypeConfig().setUrl("http://169.254.169.254/latest");
        assertFalse(hook.isRemoteDownloadAllowed(metadataEndpoint, RepoPathFactory.create("meta-remote", "x")));
        assertTrue(hook.isRemoteDownloadAllowed(remote("gen-remote", "/files"), RepoPathFactory.create("gen-remote", "x")));
    }

    @Test
    void remoteDownloadDropsTheThreadsCachedSearches() throws Exception {
        List<String> loads = new CopyOnWriteArrayList<>();
        // All three searches run inside one thread-local cache scope, with key "search" and
        // repository gen-remote-cache. Each miss calls the loader, which counts one load.
        ReposItemsThreadLocalCacheService.runWithCache(() -> {
            ReposItemsThreadLocalCacheService.getAll("search", "gen-remote-cache", limit -> {
                loads.add("load");
                return List.of();
            }, 10, List::of);
            ReposItemsThreadLocalCacheService.getAll("search", "gen-remote-cache", limit -> {
                loads.add("load");
                return List.of();
            }, 10, List::of);
            assertEquals(1, loads.size(), "the second search is answered from the thread's cache");
            // No other test fetches t.txt, so this download reaches the upstream and counts as a
            // remote download.
            download("gen-remote", "t.txt");
            ReposItemsThreadLocalCacheService.getAll("search", "gen-remote-cache", limit -> {
                loads.add("load");
                return List.of();
            }, 10, List::of);
            assertEquals(2, loads.size(), "the download dropped the cached search");
            return null;
        });
    }

    @Test
    void bigFilesComeInParallelRangedParts() throws Exception {
        RepoPath path = RepoPathFactory.create("gen-remote", "big.bin");
        // A DownloadRequestContext over an internal request; the test expects this context to take
        // the parallel ranged path.
        String content = download("gen-remote", "big.bin", new DownloadRequestContext(new InternalArtifactoryRequest(path)));
        assertEquals(new String(BIG, StandardCharsets.ISO_8859_1), content);
        // The ranges are sorted as strings, so bytes=12288 comes before bytes=4096. The five
        // ranges cover 0 to 19,999 with no gap or overlap.
        assertEquals(List.of("bytes=0-4095", "bytes=12288-16383", "bytes=16384-19999", "bytes=4096-8191",
                "bytes=8192-12287"), requests.stream().filter(request -> request.startsWith("GET /files/big.bin bytes="))
                .map(request -> request.substring("GET /files/big.bin ".length())).sorted().toList());
    }
}
