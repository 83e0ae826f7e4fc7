/*
 * Starts one program in a temporary home for all tests, writing two properties into its etc
 * directory before start. It then signs in as admin and creates the Alpine and Cargo local
 * repositories that several tests share. Each test drives one package-library service through the
 * program's beans and checks the outcome with assertions. The recording components are picked up
 * as Spring components: they log what the program hands the library into the static libraryCalls
 * list, or answer with fixed values, so a test can see what crossed the boundary. State is shared
 * between tests, so each test uses its own repository keys where it saves configs.
 */
package org.talleto.ph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.listener.repository.PackageRepositoryEventListener;
import com.google.common.collect.ImmutableMultimap;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageHeavyQueryCacheConfig;
import com.jfrog.ph.acl.model.packagearchive.PackageArchiveQuery;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.service.PackageCurationService;
import com.jfrog.ph.acl.service.PackageHeavyQueryCacheService;
import com.jfrog.ph.acl.service.PackageMetadataClient;
import com.jfrog.ph.acl.service.PackageMetadataServiceIndexHandler;
import com.jfrog.ph.acl.service.PackageRepoIndexCalculatorService;
import com.jfrog.ph.acl.service.PackageSignedUrlService;
import com.jfrog.ph.acl.service.PackageStatsService;
import com.jfrog.ph.acl.service.PackageTaskExecutorSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.talleto.util.UnsupportedByLicenseException;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.repo.PackageType;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.ph.selector.IndexingSelector;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.test.TestProgram;

/**
 * Repository config rules applied on save, the import event, reindex, curation and archive refusals without a
 * licence, download statistics, signed URLs, the heavy-query cache, the executors and the metadata index and search
 * the package library gets.
 */
class PackageRepoRulesAndServicesTest {
    /**
     * Started once in start and closed once in stop; every test runs against this same instance
     * and its repositories.
     */
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static RepositoryConfigService repoConfigs;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The callback gets the etc directory before the program starts, so the two flags written
        // here are already set when the program reads its properties.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.npmRemoteEnforceDefaultConfigurationEnabled=true\n"
                                + "artifactory.metadataRealTimeIndexingEnable=true\n");
            } catch (IOException e) {
                // The lambda cannot throw the checked IOException, so it is wrapped; start then
                // fails instead of running with the flags missing.
                throw new IllegalStateException(e);
            }
        });
        // The config writes below and in the tests run under this admin authentication.
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositoryService = program.bean(InternalRepositoryService.class);
        repoConfigs = program.bean(RepositoryConfigService.class);
        repoConfigs.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("phx-alpine", RepoType.Alpine),
                LocalRepoConfig.create("crates-ph", RepoType.Cargo)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Only key, package type and URL are set; every other field keeps the RemoteRepoConfig
     * default, so the save rules see a bare remote.
     */
    static RemoteRepoConfig remote(String key, RepoType type, String url) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(type);
        remote.getRepoTypeConfig().setUrl(url);
        return remote;
    }

    /**
     * Reads back the stored config, so assertions see what the save rules made of a config rather
     * than the object that was passed in.
     */
    static RepoConfig saved(String key) {
        return repositoryService.getRepositoryConfigByKey(key);
    }

    @Test
    void repositoryConfigRulesApplyOnSave() {
        RemoteRepoConfig terraform = remote("r-terraform", RepoType.Terraform, "http://localhost:1/tf");
        terraform.getPackageTypeConfig().put("terraformRegistryUrl", "https://registry.terraform.io");
        // All six configs go through one bulk save, so one call applies the rules to every package
        // type checked below.
        repoConfigs.bulkUpsertRepoConfigs(List.of(terraform,
                remote("r-editor", RepoType.AIEditorExtensions, "http://localhost:1/ext"),
                remote("r-npm-gh", RepoType.Npm, "https://npm.pkg.github.com/org"),
                remote("r-npm", RepoType.Npm, "http://localhost:1/npm"),
                remote("r-hf", RepoType.HuggingFaceML, "http://localhost:1/hf"),
                LocalRepoConfig.create("l-nuget", RepoType.NuGet)), false);
        // Terraform, AI editor extension and an npm remote whose URL points at npm.pkg.github.com
        // come back with head requests bypassed. A plain npm remote does not, so for npm the rule
        // depends on the URL and not on the type alone.
        assertTrue(((RemoteRepoConfig) saved("r-terraform")).getRepoTypeConfig().isBypassHeadRequests());
        assertTrue(((RemoteRepoConfig) saved("r-editor")).getRepoTypeConfig().isBypassHeadRequests());
        assertTrue(((RemoteRepoConfig) saved("r-npm-gh")).getRepoTypeConfig().isBypassHeadRequests());
        assertFalse(((RemoteRepoConfig) saved("r-npm")).getRepoTypeConfig().isBypassHeadRequests());

        // A HuggingFace remote is stored with isMlRepoLayout "false". Switching it to "true" on
        // the existing repository is refused with IllegalArgumentException.
        RepoConfig hf = saved("r-hf");
        assertEquals("false", hf.getPackageTypeConfig().get("isMlRepoLayout"));
        hf.getPackageTypeConfig().put("isMlRepoLayout", "true");
        assertThrows(IllegalArgumentException.class, () -> repoConfigs.bulkUpsertRepoConfigs(List.of(hf), false));

        RepoConfig nuget = saved("l-nuget");
        // Setting enableNormalizedVersion by itself does not survive the save; it reads back as
        // null.
        nuget.getPackageTypeConfig().put("enableNormalizedVersion", "true");
        repoConfigs.bulkUpsertRepoConfigs(List.of(nuget), false);
        assertEquals(null, saved("l-nuget").getPackageTypeConfig().get("enableNormalizedVersion"));
        // A fresh read is needed because the previous save dropped the key from the stored config.
        nuget = saved("l-nuget");
        nuget.getPackageTypeConfig().put("enableNormalizedVersion", "true");
        // With the __skipNormalizationOverride marker beside it, the value is kept, and the marker
        // itself is stripped from what is stored.
        nuget.getPackageTypeConfig().put("__skipNormalizationOverride", "true");
        repoConfigs.bulkUpsertRepoConfigs(List.of(nuget), false);
        assertEquals("true", saved("l-nuget").getPackageTypeConfig().get("enableNormalizedVersion"));
        assertFalse(saved("l-nuget").getPackageTypeConfig().containsKey("__skipNormalizationOverride"));
    }

    /**
     * Static, so the Spring-created recorders and the tests reach the same list. It is a
     * copy-on-write list, so adds from the threads that deliver callbacks need no locking.
     */
    static final List<String> libraryCalls = new CopyOnWriteArrayList<>();

    /**
     * The library's repository event listener and index calculator: record what they are handed.
     */
    @Component
    static class RecordingRepositoryListener implements PackageRepositoryEventListener {
        @Override
        public void handleEvent(com.jfrog.ph.acl.listener.repository.PackageRepositoryEventContext context) {
            // One entry per event as "EVENTTYPE repoKey PACKAGETYPE", for example "REPO_IMPORT
            // phx-alpine ALPINE".
            libraryCalls.add(context.getEventType() + " " + context.getRepoKey() + " " + context.getRepoInfo().packageType());
        }
    }

    /**
     * Whole-repo and path reindexes record the same prefix and differ only by the trailing path,
     * e.g. "reindex ALPINE phx-alpine v3/main".
     */
    @Component
    static class RecordingIndexCalculator implements PackageRepoIndexCalculatorService {
        @Override
        public void reindex(PackageType packageType, String repoKey) {
            libraryCalls.add("reindex " + packageType + " " + repoKey);
        }

        @Override
        public void reindexSpecificPath(PackageType packageType, String repoKey, String path) {
            libraryCalls.add("reindex " + packageType + " " + repoKey + " " + path);
        }
    }

    @Test
    void importEventAndReindexReachTheLibrary() throws Exception {
        // Entries left from startup or earlier tests would break the exact list comparison below.
        libraryCalls.clear();
        // The import interceptor adapter is fetched by bean name and told an import of the
        // repository root finished.
        program.context().getBean("repoImportInterceptorAdapter", StorageAggregationInterceptor.class)
                .afterRepoImport(RepoPathFactory.create("phx-alpine", ""), 3, new BasicStatusHolder());
        IndexingSelector selector = program.bean(IndexingSelector.class);
        // A null path is expected to reach reindex and a real path reindexSpecificPath, as the
        // last two expected entries show.
        selector.reindex("phx-alpine", null);
        selector.reindex("phx-alpine", "v3/main");
        // The list is compared right after the calls, so each call must have reached its recorder
        // before returning, in this order.
        assertEquals(List.of("REPO_IMPORT phx-alpine ALPINE", "reindex ALPINE phx-alpine",
                "reindex ALPINE phx-alpine v3/main"), libraryCalls);
    }

    @Test
    void curationAndArchivingAreRefusedWithoutALicence() throws Exception {
        // The curation check on a fresh npm remote answers false without a licence.
        repoConfigs.bulkUpsertRepoConfigs(List.of(remote("r-cur", RepoType.Npm, "http://localhost:1/cur")), false);
        assertFalse(program.bean(PackageCurationService.class).canCallFilterBlockedVersions("r-cur"));

        PackageArchiveServiceImpl archive = (PackageArchiveServiceImpl) program.bean(PackageArchiveService.class);
        PackageArchiveQuery npm = new PackageArchiveQuery("npm-local", PackageType.NPM, 0, 0, 0, "a", "1.0", 1);
        // NPM counts as an archivable type, yet fetching a package to archive still throws the
        // licence exception. An unknown type string gives PackageNotFoundException instead.
        assertTrue(archive.isPackageArchivingSupported(PackageType.NPM));
        assertThrows(UnsupportedByLicenseException.class, () -> archive.getPackageToArchive(npm));
        assertThrows(PackageNotFoundException.class, () -> archive.getPackageVersion("nosuchtype", "r", "a", "1"));
    }

    @Test
    void downloadsAndPackageUsageAreCountedAndUrlsSigned() throws Exception {
        RepoPath file = RepoPathFactory.create("phx-alpine", "v3/main/a.apk");
        repositoryService.deploy(file, new ByteArrayInputStream("apk".getBytes(StandardCharsets.UTF_8)));
        // One reported download through the library's stats service shows up as a download count
        // of 1 in the file's storage stats.
        program.bean(PackageStatsService.class).fileDownloaded("phx-alpine", "v3/main/a.apk", "admin",
                System.currentTimeMillis(), false);
        assertEquals(1, repositoryService.getStatsInfo(file).getDownloadCount());

        com.jfrog.ph.acl.service.PackageAnalyticsService analytics = program.bean(com.jfrog.ph.acl.service.PackageAnalyticsService.class);
        // Counters are kept per type. Two Alpine downloads and one npm upload read back as 2 and 1
        // from the analytics addon, keyed by RepoType rather than PackageType.
        analytics.trackSuccessfulPackageDownload(PackageType.ALPINE);
        analytics.trackSuccessfulPackageDownload(PackageType.ALPINE);
        analytics.trackSuccessfulPackageUpload(PackageType.NPM);
        var usage = program.bean(org.talleto.addon.analytics.AnalyticsAddon.class).getPackageUsageData();
        assertEquals(2, usage.getSuccessfulPackagesDownloads().get(RepoType.Alpine).get());
        assertEquals(1, usage.getSuccessfulPackagesUploads().get(RepoType.Npm).get());

        String url = program.bean(PackageSignedUrlService.class).createSignedUrl("http://localhost:8081/artifactory",
                "phx-alpine/v3/main/a.apk", null, 600L);
        // The signed URL is the base URL, a slash, the repository path and a "sig" query
        // parameter. The URL is passed as the failure message so a mismatch shows what came back.
        assertTrue(url.startsWith("http://localhost:8081/artifactory/phx-alpine/v3/main/a.apk?sig="), url);
    }

    @Test
    void heavyQueryCacheAndExecutorsServeTheLibrary() throws Exception {
        PackageHeavyQueryCacheConfig config = new PackageHeavyQueryCacheConfig();
        config.setEntryKey("k1");
        config.setHqcType("ph-test");
        // With entry key and type set, the cache returns the supplier's value on this first
        // lookup.
        assertEquals("computed", program.bean(PackageHeavyQueryCacheService.class).get(() -> "computed", String.class, config));
        PackageTaskExecutorSupplier executors = program.bean(PackageTaskExecutorSupplier.class);
        // Both the custom and the default executor must run a task and return its result. The
        // 10-second bound keeps a stuck pool from hanging the test.
        assertEquals("ran", executors.createCustomTaskExecutor(2).submit(() -> "ran").get(10, TimeUnit.SECONDS));
        assertEquals("ran", executors.getDefaultTaskExecutor().submit(() -> "ran").get(10, TimeUnit.SECONDS));
    }

    @Test
    void packagesIndexedThroughTheAdapterAreFoundByTheMetadataSearch() throws Exception {
        RepoPath crate = RepoPathFactory.create("crates-ph", "web/web-1.0.crate");
        repositoryService.deploy(crate, new ByteArrayInputStream("crate".getBytes(StandardCharsets.UTF_8)));
        // The artifact view is read from storage after the deploy, so the sha2 it carries is the
        // one the search result is later compared with.
        PackageArtifact artifact = program.bean(PackageArtifactService.class).getArtifact("crates-ph", "web/web-1.0.crate");
        // Indexing is asynchronous; the name and version properties are what the metadata search
        // matches "web" against.
        program.bean(PackageMetadataServiceIndexHandler.class).indexPackageAsync(artifact,
                ImmutableMultimap.of("crate.name", "web", "crate.version", "1.0"));
        PackageMetadataClient client = program.bean(PackageMetadataClient.class);
        // Polls until the search finds the crate: up to 1200 tries at 100 ms, about two minutes.
        // The loop stops on the first non-empty result.
        for (int i = 0; i < 1200 && client.search("crates-ph", "web", null).isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<PackageArtifact> found = client.search("crates-ph", "web", null);
        // Exactly one hit with the deployed checksum is expected. An unknown repository yields an
        // empty list rather than an exception.
        assertEquals(List.of("crates-ph:web/web-1.0.crate"), found.stream().map(a -> a.getRepoKey() + ":" + a.getPath()).toList());
        assertEquals(artifact.getSha2(), found.getFirst().getSha2());
        assertEquals(List.of(), client.search("no-such-repo", "web", null));
    }

    /**
     * The library's REST resources: answer reindex and package info with 202 and the repository key.
     */
    @Component
    static class RecordingResourceAdapter implements com.jfrog.ph.acl.service.PackageResourceServiceAdapter {
        /**
         * Answers 202 with the entity "TYPE repoKey", so the test can tell the call reached this
         * adapter.
         */
        public jakarta.ws.rs.core.Response reindex(PackageType packageType, String repoKey, Boolean async) {
            return jakarta.ws.rs.core.Response.accepted(packageType + " " + repoKey).build();
        }

        public Object getVersionedSubResource(PackageType type, String version, String repoKey, jakarta.servlet.http.HttpServletRequest req) {
            return null;
        }

        /**
         * Echoes type and context so forwarding is visible in the returned object.
         */
        public Object getNonVersionedSubResource(PackageType type, String context, jakarta.servlet.http.HttpServletRequest req) {
            return type + " " + context;
        }

        public com.jfrog.ph.acl.resource.PackageApiEndPoint getPackageEndPointSubResource(PackageType type, String bean,
                String context, jakarta.servlet.http.HttpServletRequest req) {
            return null;
        }

        /**
         * Answers 202 with "repoKey:path" as the entity.
         */
        public jakarta.ws.rs.core.Response getPackageInfo(String repoKey, String path) {
            return jakarta.ws.rs.core.Response.accepted(repoKey + ":" + path).build();
        }

        /**
         * Throws, so the test can check the caller turns a failing readme lookup into null.
         */
        public jakarta.ws.rs.core.Response getVersionNativeReadme(String type, String fullRepoPath) {
            throw new IllegalStateException("no readme");
        }
    }

    @Test
    void restSubResourcesAreHandedToTheLibraryForSupportedPackagesOnly() throws Exception {
        PackageResourceService resources = program.bean(PackageResourceService.class);
        // Alpine requests reach the recording adapter, while NPM reindex and package-info requests
        // come back null without reaching it.
        assertEquals("ALPINE phx-alpine", resources.reindex(PackageType.ALPINE, "phx-alpine", false).getEntity());
        assertEquals(null, resources.reindex(PackageType.NPM, "npm-local", false));
        assertEquals("ALPINE ctx", resources.getNonVersionedSubResource(PackageType.ALPINE, "ctx", null));
        assertEquals("phx-alpine:v3", resources.getPackageInfo("phx-alpine", "v3").getEntity());
        assertEquals(null, resources.getPackageInfo("npm-local", "v3"));
        // The adapter throws here, yet the service answers null, so the failure does not reach the
        // caller.
        assertEquals(null, resources.getVersionNativeReadme("alpine", "phx-alpine/v3/a.apk"));
    }
}
