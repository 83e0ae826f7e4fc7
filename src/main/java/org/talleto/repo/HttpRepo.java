package org.talleto.repo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jfrog.client.http.CloseableHttpClientDecorator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.curation.packages.PackagesCurationCompliantVersionService;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.ResearchService;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RemoteRepositoryRepoTypeConfig;
import org.talleto.repo.cache.expirable.CacheExpiry;
import org.talleto.repo.db.DbLocalRepo;
import org.talleto.repo.http.HttpConnectionPoolMonitorService;
import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.talleto.repo.multipart.ParallelDownloadService;
import org.talleto.repo.multipart.PreChecksummedResourceStreamHandle;
import org.talleto.repo.remote.browse.RemoteItem;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.remote.interceptor.RemoteRepoRequestResponseInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.request.RemoteRequestException;
import org.talleto.request.Request;
import org.talleto.request.RequestContext;
import org.talleto.request.UrlVerifier;
import org.talleto.resource.BlockedRepoResource;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;

import com.jfrog.ph.acl.exception.PackageBlockedByCurationException;
import com.jfrog.storage.sonic.DownloadResult;

/**
 * A remote repository that talks HTTP to its upstream URL with a pooled Apache HttpClient: the
 * repository's credentials (stored encrypted), its proxy (or the default proxy) and socket timeout;
 * every exchange is instrumented by a {@link RemoteRepoRequestResponseInterceptor}. Every outgoing
 * request passes the request rate limiter and the {@link RemoteRepoInterceptor} beans, whose headers it
 * carries. Large files may be downloaded in parallel parts ({@link ParallelDownloadService}).
 * Package types that need special requests subclass it (their methods here are package-private or
 * protected on purpose).
 */
public class HttpRepo extends RemoteRepoBase<HttpRepoDescriptor, RemoteRepoConfig> {

    private static final Logger log = LoggerFactory.getLogger(HttpRepo.class);

    private static final int DEFAULT_MAX_CONNECTIONS = 50;
    private static final int DEFAULT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(15);

    protected final AddonsManager addonsManager;
    protected final ResearchService researchService;
    protected final OnlineMonitorService onlineMonitorService;
    protected final CentralConfigService configService;
    protected final IRequestRateLimiterService requestRateLimiterService;

    private volatile CloseableHttpClient client;
    /**
     * The main client's pool, held here for the connection pool monitor (which holds it weakly).
     */
    private volatile HTTPConnectionPool connectionPool;

    public HttpRepo(HttpRepoDescriptor descriptor, RemoteRepoConfig remoteRepoConfig,
            InternalRepositoryService repositoryService, AddonsManager addonsManager, ResearchService researchService,
            @Nullable RemoteRepo oldRemoteRepo, OnlineMonitorService onlineMonitorService,
            CentralConfigService configService, IRequestRateLimiterService requestRateLimiterService) {
        super(descriptor, remoteRepoConfig, repositoryService, oldRemoteRepo);
        this.addonsManager = addonsManager;
        this.researchService = researchService;
        this.onlineMonitorService = onlineMonitorService;
        this.configService = configService;
        this.requestRateLimiterService = requestRateLimiterService;
    }

    /**
     * @return whether request URIs are normalised (dot segments, escapes) before they are sent
     */
    boolean isNeedToNormalize() {
        return true;
    }

    /**
     * Builds a pooled client for this repository's upstream. Redirects pass the redirect guard
     * when a {@link UrlVerifier} bean is present. The upstream credentials serve the upstream's host
     * (any host when the repository allows it), the proxy's serve the proxy. The main client's pool is reported
     * by the connection pool monitor under the repository key, until the repository is destroyed.
     *
     * @param maxConnections   the pool size (total and per route)
     * @param cookieManagement whether the client keeps cookies between requests
     * @param normalizeUri     whether request URIs are normalised
     * @param clientName       a name for the logs
     */
    CloseableHttpClient createHttpClient(int maxConnections, boolean cookieManagement, boolean normalizeUri,
            String clientName) {
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
        pool.setMaxTotal(maxConnections);
        pool.setDefaultMaxPerRoute(maxConnections);
        RemoteRepositoryRepoTypeConfig typeConfig = getRepoConfig().getRepoTypeConfig();
        int timeout = typeConfig.getSocketTimeoutMillis() > 0 ? typeConfig.getSocketTimeoutMillis() : DEFAULT_TIMEOUT_MILLIS;
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .setConnectionRequestTimeout(DEFAULT_TIMEOUT_MILLIS)
                .setNormalizeUri(normalizeUri)
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(pool)
                .setDefaultRequestConfig(requestConfig)
                .setRedirectStrategy(redirectStrategy());
        if (!cookieManagement) {
            builder.disableCookieManagement();
        }
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        if (StringUtils.isNotBlank(typeConfig.getUsername())) {
            URI upstream = URI.create(getUrl());
            credentials.setCredentials(typeConfig.isAllowAnyHostAuth() ? AuthScope.ANY
                    : new AuthScope(upstream.getHost(), upstream.getPort()), new UsernamePasswordCredentials(
                    typeConfig.getUsername(), decrypt(typeConfig.getPassword())));
        }
        ProxyDescriptor proxy = proxy();
        if (proxy != null) {
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
            if (StringUtils.isNotBlank(proxy.getUsername())) {
                credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxy.getUsername(), decrypt(proxy.getPassword())));
            }
        }
        builder.setDefaultCredentialsProvider(credentials);
        if (ContextHelper.get() != null) {
            RemoteRepoRequestResponseInterceptor instrumentation = new RemoteRepoRequestResponseInterceptor(getKey(),
                    typeConfig.getUsername(), StringUtils.isNotBlank(typeConfig.getUsername()),
                    getRepoConfig().getPackageType().getType(), getUrl());
            builder.addInterceptorFirst((HttpRequestInterceptor) instrumentation)
                    .addInterceptorLast((HttpResponseInterceptor) instrumentation);
        }
        if ("main".equals(clientName)) {
            connectionPool = new HTTPConnectionPool(pool);
            connectionPools().put(getKey(), new WeakReference<>(connectionPool));
        }
        log.debug("Created HTTP client '{}' of repo '{}' with {} connections", clientName, getKey(), maxConnections);
        return builder.build();
    }

    /**
     * @return the proxy that the repository names, else the default proxy; none when the repository
     * disables proxies
     */
    @Nullable
    private ProxyDescriptor proxy() {
        CentralConfigDescriptor descriptor = configService == null || getRepoConfig().getRepoTypeConfig().isDisableProxy()
                ? null : configService.getDescriptor();
        if (descriptor == null) {
            return null;
        }
        String proxyRef = getRepoConfig().getRepoTypeConfig().getProxyRef();
        return proxyRef != null ? descriptor.getProxy(proxyRef) : descriptor.getDefaultProxy();
    }

    @Nullable
    private static String decrypt(@Nullable String secret) {
        return secret == null ? null : CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), secret);
    }

    private RedirectStrategy redirectStrategy() {
        ArtifactoryContext context = ContextHelper.get();
        UrlVerifier urlVerifier = context != null ? context.beanForType(UrlVerifier.class) : null;
        if (urlVerifier == null) {
            return DefaultRedirectStrategy.INSTANCE;
        }
        return new UrlVerifierRedirectStrategy(DefaultRedirectStrategy.INSTANCE, urlVerifier, getKey());
    }

    /**
     * @return the repository's main client, created on first use
     */
    protected CloseableHttpClient getHttpClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    client = createHttpClient(DEFAULT_MAX_CONNECTIONS, false, isNeedToNormalize(), "main");
                }
            }
        }
        return client;
    }

    /**
     * Sends a request to the upstream with the main client. The caller closes the response.
     */
    public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
        return interceptResponse(doExecuteMethod(method, null, null, getHttpClient()));
    }

    /**
     * Sends a request with the given client after the rate limiter and the before-execution
     * hooks ran.
     *
     * @param incomingRequest the client request behind this call, null for internal calls
     * @param headers         headers to send, to which the hooks add theirs; null for none
     */
    CloseableHttpResponse doExecuteMethod(HttpRequestBase method, @Nullable Request incomingRequest,
            @Nullable HeadersMultiMap headers, CloseableHttpClient httpClient) throws IOException {
        if (isOffline()) {
            throw new IOException("Remote repository '" + getKey() + "' is offline");
        }
        URI uri = method.getURI();
        if (requestRateLimiterService != null && !requestRateLimiterService.isFeatureDisabled() && uri != null
                && uri.getHost() != null) {
            requestRateLimiterService.acquirePermit(uri.getHost(), method instanceof HttpHead);
        }
        RepoPath repoPath = InternalRepoPathFactory.create(getKey(), relativePathOf(uri));
        HeadersMultiMap outgoing = headers != null ? headers : new HeadersMultiMap();
        for (RemoteRepoInterceptor interceptor : remoteRepoInterceptors()) {
            interceptor.beforeRemoteHttpMethodExecution(method, incomingRequest, outgoing, repoPath);
        }
        outgoing.entries().forEach(header -> method.addHeader(header.getKey(), header.getValue()));
        log.debug("Executing {} {} for repo '{}'", method.getMethod(), uri, getKey());
        return httpClient.execute(method);
    }

    /**
     * Hook on every response before it is handed back; returns the response unchanged.
     */
    CloseableHttpResponse interceptResponse(CloseableHttpResponse response) {
        if (response != null && log.isTraceEnabled()) {
            log.trace("Repo '{}' got {}", getKey(), response.getStatusLine());
        }
        return response;
    }

    private String relativePathOf(@Nullable URI uri) {
        String base = StringUtils.removeEnd(getUrl(), "/");
        String full = uri == null ? "" : uri.toString();
        if (base != null && full.startsWith(base)) {
            return StringUtils.strip(full.substring(base.length()), "/");
        }
        return uri == null || uri.getPath() == null ? "" : StringUtils.strip(uri.getPath(), "/");
    }

    /**
     * @return the pools that the connection pool monitor reports, by name (none outside a context)
     */
    private static Map<String, WeakReference<HTTPConnectionPool>> connectionPools() {
        ArtifactoryContext context = ContextHelper.get();
        return context == null ? new HashMap<>()
                : context.beanForType(HttpConnectionPoolMonitorService.class).getConnectionPools();
    }

    private Collection<RemoteRepoInterceptor> remoteRepoInterceptors() {
        ArtifactoryContext context = ContextHelper.get();
        if (context == null) {
            return List.of();
        }
        return context.beansForType(RemoteRepoInterceptor.class).values();
    }

    /**
     * @return the upstream URL of a path: the path itself when it is an absolute URL, else the
     * repository URL joined with the path
     */
    protected String appendAndGetUrl(String pathToAppend, RequestContext context) {
        if (isAbsoluteUrl(pathToAppend)) {
            return pathToAppend;
        }
        return StringUtils.removeEnd(getUrl(), "/") + "/" + StringUtils.removeStart(pathToAppend, "/");
    }

    private static boolean isAbsoluteUrl(String path) {
        try {
            return path != null && new URI(path).isAbsolute();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the path under which a resource is looked up while the repository is offline:
     * the repository path joined with the resource path
     */
    String getResourceOfflineRepoPath(String path, String repoPath) {
        return StringUtils.removeEnd(repoPath, "/") + "/" + StringUtils.removeStart(path, "/");
    }

    /**
     * Asks the upstream about a path (without downloading it): a HEAD request, or none when the repository
     * bypasses HEAD requests. A path the upstream does not have is remembered as missed.
     */
    RepoResource internalGetInfo(RepoPath repoPath, InternalRequestContext context) {
        String path = repoPath.getPath();
        if (getRepoConfig().getRepoTypeConfig() != null && getRepoConfig().getRepoTypeConfig().isBypassHeadRequests()) {
            return new RemoteRepoResource(new RemoteInfo(repoPath, -1, 0, null, null), null);
        }
        HttpHead head = new HttpHead(appendAndGetUrl(path, context));
        try (CloseableHttpResponse response = interceptResponse(doExecuteMethod(head, context.getRequest(), null,
                getHttpClient()))) {
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                Header length = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
                Header lastModified = response.getFirstHeader(HttpHeaders.LAST_MODIFIED);
                Date modified = lastModified == null ? null : DateUtils.parseDate(lastModified.getValue());
                return new RemoteRepoResource(new RemoteInfo(repoPath, length == null ? -1 : Long.parseLong(length.getValue()),
                        modified == null ? 0 : modified.getTime(), headerValue(response, "X-Checksum-Sha1"),
                        headerValue(response, "X-Checksum-Md5")), response.getAllHeaders());
            }
            if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE) {
                markMissed(path);
            }
            return new UnfoundRepoResource(repoPath, "Upstream answered " + response.getStatusLine(), status);
        } catch (IOException | RuntimeException e) {
            log.warn("Repo '{}' could not reach its upstream for '{}': {}", getKey(), path, e.getMessage());
            return new UnfoundRepoResource(repoPath, "Upstream not reached: " + e.getMessage(), HttpStatus.SC_NOT_FOUND);
        }
    }

    @Nullable
    private static String headerValue(CloseableHttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    /**
     * @return what the cache repository holds for the request's path
     */
    protected RepoResource getInfoFromCache(InternalRequestContext context) {
        LocalCacheRepo cache = getLocalCacheRepo();
        if (cache == null) {
            throw new UnsupportedOperationException("Remote repository '" + getKey() + "' has no cache repository");
        }
        return cache.getInfo(context);
    }

    /**
     * @return what the cache repository holds for a path
     */
    protected RepoResource getCachedResource(String relPath) {
        LocalCacheRepo cache = getLocalCacheRepo();
        RepoPath cachePath = InternalRepoPathFactory.create(cache != null ? cache.getKey() : getKey() + "-cache", relPath);
        if (cache == null) {
            return new UnfoundRepoResource(cachePath, "The repository does not store artifacts locally", HttpStatus.SC_NOT_FOUND);
        }
        return cache.getInfo(new NullRequestContext(cachePath));
    }

    /**
     * Resolves a request: a fresh copy in the cache first; else, unless the repository is offline, the path
     * was missed lately or a remote download hook refuses it, the upstream is asked. Found package metadata may be
     * answered curated.
     */
    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        String path = context.getResourcePath();
        RepoPath repoPath = InternalRepoPathFactory.create(getKey(), path);
        if (isBlackedOut() || !DbLocalRepo.accepts(getRepoConfig().getBaseConfig(), repoPath)) {
            return new UnfoundRepoResource(repoPath, "Blacked out, or rejected by the include/exclude patterns",
                    HttpStatus.SC_NOT_FOUND);
        }
        RepoResource cached = null;
        if (getLocalCacheRepo() != null) {
            cached = getInfoFromCache(context);
            if (cached.isFound()) {
                if (!isCacheExpired(cached, context)) {
                    return curated(context, cached);
                }
                cached = new ExpiredRepoResource(cached);
            }
        }
        if (isOffline() || isAssumedOffline()) {
            return cached != null ? cached : new UnfoundRepoResource(repoPath, "Remote repository is offline",
                    HttpStatus.SC_NOT_FOUND);
        }
        Long missed = getMissedTime(path);
        long missedPeriod = getRepoConfig().getRepoTypeConfig() == null ? 0
                : getRepoConfig().getRepoTypeConfig().getMissedRetrievalCachePeriodSecs() * 1000L;
        if (missed != null && missed + missedPeriod > System.currentTimeMillis()) {
            return new UnfoundRepoResource(repoPath, "The upstream did not have the path lately", HttpStatus.SC_NOT_FOUND);
        }
        for (RemoteRepoInterceptor interceptor : remoteRepoInterceptors()) {
            if (!interceptor.isRemoteDownloadAllowed(getRepoConfig(), repoPath)) {
                return new UnfoundRepoResource(repoPath, "Download from upstream refused", HttpStatus.SC_FORBIDDEN);
            }
        }
        return curated(context, internalGetInfo(repoPath, context));
    }

    /**
     * Package metadata that compliant-version curation covers (as the curation service decides) is answered with
     * the curated copy that the service gives, else as it is; a package the service blocks is answered as blocked.
     */
    private RepoResource curated(InternalRequestContext context, RepoResource resource) {
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        PackagesCurationCompliantVersionService curation = artifactoryContext == null ? null
                : artifactoryContext.beanForType(PackagesCurationCompliantVersionService.class);
        if (curation == null || !curation.canCallFilterBlockedVersions(resource, this)) {
            return resource;
        }
        try {
            RepoResource curated = curation.getCuratedMetadataResource(context, this, resource);
            return curated != null ? curated : resource;
        } catch (PackageBlockedByCurationException e) {
            return new BlockedRepoResource(resource.getRepoPath(), e.getMessage(), BlockedRepoResource.BlockedType.CURATION);
        }
    }

    /**
     * A cached copy is expired when the request forces the check or it is expirable (metadata, as the cache
     * expiry rules say) and older than the retrieval cache period.
     */
    private boolean isCacheExpired(RepoResource cached, InternalRequestContext context) {
        if (context.isForceExpiryCheck()) {
            return true;
        }
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        boolean expirable = artifactoryContext != null && artifactoryContext.beansForType(CacheExpiry.class).values().stream()
                .anyMatch(expiry -> expiry.isExpirable(getDescriptor().getType(), getKey(), cached.getRepoPath().getPath()));
        long period = getRepoConfig().getRepoTypeConfig() == null ? 0
                : getRepoConfig().getRepoTypeConfig().getRetrievalCachePeriodSecs() * 1000L;
        return expirable && cached.getInfo().getLastUpdated() + period <= System.currentTimeMillis();
    }

    /**
     * Downloads with a GET; when the upstream serves ranges of a file big enough for a parallel download,
     * the file is fetched in parts instead and the GET's response is closed unread.
     */
    @Override
    protected ResourceStreamHandle downloadResource(String relPath, InternalRequestContext context) throws IOException {
        HttpGet get = new HttpGet(appendAndGetUrl(relPath, context));
        HeadersMultiMap headers = new HeadersMultiMap();
        CloseableHttpResponse response = interceptResponse(doExecuteMethod(get, context.getRequest(), headers, getHttpClient()));
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            IOUtils.closeQuietly(response);
            if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE) {
                markMissed(relPath);
            }
            throw new RemoteRequestException("Failed to download '" + get.getURI() + "': " + response.getStatusLine(), status);
        }
        TrafficAwareRemoteResourceStreamHandle handle = new TrafficAwareRemoteResourceStreamHandle(response, get.getURI().getHost());
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        ParallelDownloadService parallel = artifactoryContext == null ? null
                : artifactoryContext.beanForType(ParallelDownloadService.class);
        Header acceptRanges = response.getFirstHeader(HttpHeaders.ACCEPT_RANGES);
        context.setAttribute(ParallelDownloadService.RCD_SUPPORTS_RANGE,
                String.valueOf(acceptRanges != null && "bytes".equalsIgnoreCase(acceptRanges.getValue())));
        if (handle.getSize() >= 0) {
            context.setAttribute("fileSize", String.valueOf(handle.getSize()));
        }
        RepoPath repoPath = InternalRepoPathFactory.create(getKey(), relPath);
        if (parallel != null && parallel.shouldUseParallelDownload(context, getKey(), getRepoConfig().getPackageType(),
                () -> internalGetInfo(repoPath, context))) {
            DownloadResult result = parallel.downloadResourceMultipart(get.getURI(), context, getHttpClient(), headers);
            if (result != null) {
                return new PreChecksummedResourceStreamHandle(result, handle);
            }
        }
        return handle;
    }

    /**
     * What a HEAD request learned about an upstream file.
     */
    private record RemoteInfo(RepoPath repoPath, long size, long lastModified, @Nullable String sha1, @Nullable String md5)
            implements RepoResourceInfo {

        @Override
        public RepoPath getRepoPath() {
            return repoPath;
        }

        @Override
        public String getSha1() {
            return sha1;
        }

        @Override
        public String getSha2() {
            return null;
        }

        @Override
        public String getMd5() {
            return md5;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public long getLastUpdated() {
            return System.currentTimeMillis();
        }
    }

    /**
     * Lists an upstream folder by reading its HTML index page: every link below the folder becomes
     * one item (folders end with '/').
     */
    public List<RemoteItem> getChildUrls(String url) throws IOException {
        String folderUrl = StringUtils.appendIfMissing(url, "/");
        HttpGet get = new HttpGet(folderUrl);
        try (CloseableHttpResponse response = executeMethod(get)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != HttpStatus.SC_OK || entity == null) {
                EntityUtils.consumeQuietly(entity);
                throw new IOException("Failed to list '" + folderUrl + "': HTTP " + status);
            }
            String html = EntityUtils.toString(entity);
            Document document = Jsoup.parse(html, folderUrl);
            Set<String> seen = new LinkedHashSet<>();
            List<RemoteItem> items = new ArrayList<>();
            for (Element link : document.select("a[href]")) {
                String childUrl = link.absUrl("href");
                if (StringUtils.isBlank(childUrl) || !childUrl.startsWith(folderUrl) || childUrl.equals(folderUrl)) {
                    continue;
                }
                String rest = childUrl.substring(folderUrl.length());
                if (rest.contains("?") || rest.contains("#") || StringUtils.strip(rest, "/").contains("/")) {
                    continue;
                }
                if (seen.add(childUrl)) {
                    items.add(new RemoteItem(childUrl, StringUtils.strip(rest, "/"), rest.endsWith("/")));
                }
            }
            return items;
        }
    }

    @Override
    public void close() {
        super.close();
        if (client instanceof CloseableHttpClientDecorator decorator) {
            decorator.onClose();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        CloseableHttpClient current = client;
        client = null;
        HTTPConnectionPool registered = connectionPool;
        connectionPools().values().removeIf(pool -> pool.get() == registered);
        if (current != null) {
            IOUtils.closeQuietly(current);
        }
    }

    /**
     * The content of an upstream response, counting the bytes read from it for the traffic
     * records.
     */
    public static class TrafficAwareRemoteResourceStreamHandle implements ResourceStreamHandle, RemoteResourceTrafficContextHolder {

        private final CloseableHttpResponse response;
        private final String remoteIp;
        private long totalBytesRead;
        private InputStream inputStream;

        public TrafficAwareRemoteResourceStreamHandle(CloseableHttpResponse response, String remoteIp) {
            this.response = response;
            this.remoteIp = remoteIp;
        }

        public InputStream getInputStream() {
            if (inputStream == null) {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IllegalStateException("The upstream response has no content");
                }
                try {
                    inputStream = new FilterInputStream(entity.getContent()) {
                        @Override
                        public int read() throws IOException {
                            int b = super.read();
                            if (b >= 0) {
                                totalBytesRead++;
                            }
                            return b;
                        }

                        @Override
                        public int read(byte[] buffer, int off, int len) throws IOException {
                            int n = super.read(buffer, off, len);
                            if (n > 0) {
                                totalBytesRead += n;
                            }
                            return n;
                        }
                    };
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to open the upstream response content", e);
                }
            }
            return inputStream;
        }

        /**
         * @return the content length the upstream announced, -1 when unknown
         */
        public long getSize() {
            HttpEntity entity = response.getEntity();
            return entity != null ? entity.getContentLength() : -1;
        }

        @Override
        public long getTotalBytesRead() {
            return totalBytesRead;
        }

        @Override
        public String getRemoteIp() {
            return remoteIp;
        }

        public void close() {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(response);
        }
    }
}
