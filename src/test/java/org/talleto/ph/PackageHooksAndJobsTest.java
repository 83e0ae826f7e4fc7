/*
 * Starts one program whose nested @Component classes act as the package library's listeners,
 * specification, virtual resolution and job controller. The tests drive storage, remote download,
 * configuration and scheduling through the program, then compare what those beans recorded in
 * three shared static lists. Every test that asserts an exact list clears it first, because the
 * lists outlive each test and the program emits events throughout. Record strings are built from
 * id(), so every expected string takes the form "repoKey:path".
 */
package org.talleto.ph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jfrog.ph.acl.listener.artifact.PackageArtifactEventListener;
import com.jfrog.ph.acl.resource.PackageUnfoundedResource;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;
import com.jfrog.ph.acl.virtual.resolution.PackageVirtualResolutionAdapter;
import com.sun.net.httpserver.HttpServer;
import com.jfrog.ph.acl.listener.config.PackageConfigChangedEventListener;
import com.jfrog.ph.acl.listener.config.PackageConfigChangedEventType;
import com.jfrog.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jfrog.ph.acl.listener.config.RepoConfigChangeType;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageXrayGateStatus;
import com.jfrog.ph.acl.service.PackageJobController;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;
import com.jfrog.ph.acl.service.PackageXrayService;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.resource.BaseResource;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.ph.jobs.GoCacheCleanupJob;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.security.InternalSecurityService;
import org.talleto.test.TestProgram;

/**
 * The storage, remote download and configuration bridges to the package library's listeners, the trash bypass of
 * expirable package metadata, virtual resolution, the xray gate and the Go remote cache cleanup job, in the started
 * program. The library's listener, specification, virtual resolution and job controller are played by the recording
 * beans below; they act on repositories whose keys start with "phx-" only.
 */
class PackageHooksAndJobsTest {
    /**
     * A CopyOnWriteArrayList, so entries added on other threads (listeners, the scheduled job) are
     * read by the test thread without extra locking.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static RepositoryConfigService repoConfigs;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositoryService = program.bean(InternalRepositoryService.class);
        repoConfigs = program.bean(RepositoryConfigService.class);
        // phx-skills supplies a repository of another package type for the gate assertions. The
        // trash repository is created under its system key so trashed items can be looked up
        // there.
        repoConfigs.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("phx-local", RepoType.Npm),
                LocalRepoConfig.create("phx-skills", RepoType.Skills),
                LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Each deployed file's content is its own path, so no separate content value is needed.
     */
    static RepoPath deploy(String path) {
        RepoPath repoPath = RepoPathFactory.create("phx-local", path);
        repositoryService.deploy(repoPath, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
        return repoPath;
    }

    @Test
    void storageEventsReachThePackageListenerWhichMayRefuseACopy() {
        events.clear();
        RepoPath item = deploy("pkg/x-1.0.tgz");
        // Creation yields exactly one before and one after event, in that order. The before event
        // carries the NPM package type of phx-local.
        assertEquals(List.of("beforeCreate phx-local:pkg/x-1.0.tgz NPM", "afterCreate phx-local:pkg/x-1.0.tgz"), events);
        events.clear();
        program.bean(PropertiesService.class).addProperties(item, "npm.name", Set.of("x"), false);
        assertEquals(List.of("property phx-local:pkg/x-1.0.tgz npm.name"), events);

        // The listener refuses targets under forbidden/, so this copy leaves nothing at the
        // target, while the copy below succeeds and reports afterCopy.
        repositoryService.copy(item, RepoPathFactory.create("phx-local", "forbidden/x-1.0.tgz"), false, true, true);
        assertFalse(repositoryService.exists(RepoPathFactory.create("phx-local", "forbidden/x-1.0.tgz")));
        repositoryService.copy(item, RepoPathFactory.create("phx-local", "copies/x-1.0.tgz"), false, true, true);
        assertTrue(repositoryService.exists(RepoPathFactory.create("phx-local", "copies/x-1.0.tgz")));
        assertTrue(events.contains("afterCopy phx-local:pkg/x-1.0.tgz -> phx-local:copies/x-1.0.tgz"));
        events.clear();
        repositoryService.undeploy(RepoPathFactory.create("phx-local", "copies/x-1.0.tgz"));
        assertTrue(events.contains("afterDelete phx-local:copies/x-1.0.tgz"));
    }

    @Test
    void aRemoteDownloadReachesThePackageListenerUnderTheRemoteRepository() throws Exception {
        // This upstream answers 200 with "tarball" for any path under /npm/, and only within this
        // test.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/npm/", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // 7 is the byte length of "tarball". HEAD gets -1, meaning no body.
            exchange.sendResponseHeaders(200, head ? -1 : 7);
            if (!head) {
                exchange.getResponseBody().write("tarball".getBytes(StandardCharsets.UTF_8));
            }
            // The exchange is closed explicitly because the body stream is not wrapped in a try
            // block.
            exchange.close();
        });
        upstream.start();
        try {
            RemoteRepoConfig remote = new RemoteRepoConfig();
            remote.setKey("phx-npm-remote");
            remote.setPackageType(RepoType.Npm);
            remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/npm");
            repoConfigs.bulkUpsertRepoConfigs(List.of(remote), false);
            events.clear();
            RemoteRepo<?, ?> repo = repositoryService.remoteRepositoryByKey("phx-npm-remote");
            NullRequestContext context = new NullRequestContext(RepoPathFactory.create("phx-npm-remote", "y/-/y-1.0.tgz"));
            // Opening and reading the handle performs the remote download. Closing it through
            // try-with-resources finishes the transfer before the event list is checked.
            try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(context, repo, repo.getInfo(context))) {
                assertEquals("tarball", new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            // The event carries the SHA-1 of the downloaded bytes, computed here the same way in
            // hex from "tarball".
            assertEquals(List.of("afterRemoteDownload phx-npm-remote:y/-/y-1.0.tgz " + DigestUtils.sha1Hex("tarball")), events);
        } finally {
            upstream.stop(0);
        }
    }

    @Test
    void expirablePackageMetadataBypassesTheTrash() {
        // index.meta is expirable under the specification bean (a phx- key and a .meta suffix) and
        // is deleted outright. keep.tgz goes to the trash under a folder named after its
        // repository key.
        deploy("meta/index.meta");
        deploy("meta/keep.tgz");
        repositoryService.undeploy(RepoPathFactory.create("phx-local", "meta/index.meta"));
        repositoryService.undeploy(RepoPathFactory.create("phx-local", "meta/keep.tgz"));
        assertFalse(repositoryService.exists(RepoPathFactory.create(SystemRepos.TRASH_REPO_KEY, "phx-local/meta/index.meta")));
        assertTrue(repositoryService.exists(RepoPathFactory.create(SystemRepos.TRASH_REPO_KEY, "phx-local/meta/keep.tgz")));
    }

    @Test
    void repositoryAndBaseUrlChangesReachTheConfigListener() {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("phx-remote");
        remote.setPackageType(RepoType.Npm);
        // Only the URL has to change between the two upserts. The second upsert must report it as
        // a REMOTE_URL change.
        remote.getRepoTypeConfig().setUrl("http://localhost:1/one");
        configEvents.clear();
        repoConfigs.bulkUpsertRepoConfigs(List.of(remote), false);
        // The stored config is read back and edited. Creation reports an empty change list, and
        // the update lists REMOTE_URL.
        RemoteRepoConfig changed = (RemoteRepoConfig) repositoryService.getRepositoryConfigByKey("phx-remote");
        changed.getRepoTypeConfig().setUrl("http://localhost:1/two");
        repoConfigs.bulkUpsertRepoConfigs(List.of(changed), false);
        RepoInfo remoteNpm = new RepoInfo(org.talleto.common.repo.RepoType.REMOTE, PackageType.NPM);
        assertEquals(List.of("phx-remote REPO_CREATE " + remoteNpm + " []",
                "phx-remote REPO_UPDATE " + remoteNpm + " [REMOTE_URL]"), configEvents);

        configEvents.clear();
        CentralConfigService centralConfig = program.bean(CentralConfigService.class);
        // Changing the base URL reaches the global callback as BASE_URL. Repository events of
        // non-phx repositories are filtered out by the listener, so the list holds only this
        // entry.
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) centralConfig.getMutableDescriptor();
        edited.setUrlBase("http://localhost:8081/ph");
        centralConfig.saveEditedDescriptorAndReload(edited);
        assertEquals(List.of("BASE_URL"), configEvents);
    }

    @Test
    void goRemoteCacheCleanupIsScheduledAtStartAndRunsTheLibraryServiceAsSystem() throws Exception {
        TaskService tasks = program.bean(TaskService.class);
        // The cron expression text is pinned, so any schedule change must update this string.
        assertEquals("0 16 3 1/7 * ? *", GoCacheCleanupJob.buildQuartzExp());
        // A task of this type is already active right after startup.
        assertTrue(tasks.hasActiveTasks(task -> task.getType() == GoCacheCleanupJob.class));
        // The scheduled task is cancelled before a manual one is started, so only one run is
        // expected.
        tasks.cancelTasks(GoCacheCleanupJob.class, true);
        jobRuns.clear();
        tasks.startTask(TaskUtils.createManualTask(GoCacheCleanupJob.class, 0), false);
        // Polls up to 1200 times at 100 ms, about two minutes, until the job records a run.
        for (int i = 0; i < 1200 && jobRuns.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The job calls the controller with the Go cache cleanup service name while running as the
        // system user.
        assertEquals(List.of("GoCacheCleanupService as _system_"), jobRuns);
    }

    @Test
    void virtualResolutionAndTheXrayGate() {
        PackageVirtualResolutionService resolution = program.bean(PackageVirtualResolutionService.class);
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(RepoPathFactory.create("phx-virtual", "a"), false);
        // Without the header the request does not use package virtual resolution. With it,
        // resolution is used even though the adapter answers false for every key, and phx-virtual
        // does not exist yet at this point.
        assertFalse(resolution.shouldUsePackageVirtualResolution(new DownloadRequestContext(request)));
        request.addHeader("packageHandlerEnabled", "true");
        assertTrue(resolution.shouldUsePackageVirtualResolution(new DownloadRequestContext(request)));

        VirtualRepoConfig virtualConfig = new VirtualRepoConfig();
        virtualConfig.setKey("phx-virtual");
        virtualConfig.setPackageType(RepoType.Npm);
        virtualConfig.getRepoTypeConfig().setRepositoryRefs(List.of("phx-local"));
        repoConfigs.bulkUpsertRepoConfigs(List.of(virtualConfig), false);
        deploy("a");
        VirtualRepo virtual = repositoryService.virtualRepositoryByKey("phx-virtual");
        InternalArtifactoryRequest plain = new InternalArtifactoryRequest(RepoPathFactory.create("phx-virtual", "a"), false);
        // A request without the header resolves normally through the members and finds "a" in
        // phx-local.
        assertEquals("phx-local", virtual.getInfo(new DownloadRequestContext(plain)).getRepoKey(), "resolved through the members");
        events.clear();
        // With the header, resolution is handed to the adapter exactly once. Its 451 answer comes
        // back as the program's unfound resource.
        RepoResource resolved = virtual.getInfo(new DownloadRequestContext(request));
        assertEquals(List.of("resolve phx-virtual a"), events);
        assertEquals(451, ((UnfoundRepoResource) resolved).getStatusCode(), "the library's answer");

        PackageXrayServiceImpl xray = (PackageXrayServiceImpl) program.bean(PackageXrayService.class);
        // For the phx-skills repository the boolean argument decides between the two statuses
        // asserted here.
        assertEquals(PackageXrayGateStatus.NOT_IN_ENTITLEMENT, xray.getArtifactXrayGateStatus("phx-skills", "s/skill.zip", true));
        assertEquals(PackageXrayGateStatus.XRAY_DISABLED_FOR_REPO, xray.getArtifactXrayGateStatus("phx-skills", "s/skill.zip", false));
        // The gate is reported off for phx-local.
        assertFalse(xray.isXrayEnabledForRepo("phx-local", false));
    }

    /**
     * Returns false for null, so callbacks with no repository key are ignored rather than failing.
     */
    static boolean ours(String repoKey) {
        return repoKey != null && repoKey.startsWith("phx-");
    }

    /**
     * Identifier format used by every record string, for example "phx-local:pkg/x-1.0.tgz".
     */
    static String id(PackageArtifact artifact) {
        return artifact.getRepoKey() + ":" + artifact.getPath();
    }

    /**
     * The library's artifact listener: records the events and refuses copies under "forbidden/".
     */
    @Component
    static class RecordingArtifactListener implements PackageArtifactEventListener {
        @Override
        public void beforeCreate(PackageArtifact artifact, Map<String, String> packageTypeConfig) {
            events.add("beforeCreate " + id(artifact) + " " + artifact.getPackageType());
        }

        @Override
        public void afterCreate(PackageArtifact artifact) {
            events.add("afterCreate " + id(artifact));
        }

        @Override
        public void afterDelete(PackageArtifact artifact) {
            events.add("afterDelete " + id(artifact));
        }

        /**
         * Only the target path is checked. The target repository key is ignored, so any
         * repository's forbidden/ folder is refused.
         */
        @Override
        public boolean isCopyOrMoveAllowed(PackageArtifact source, String targetRepoKey, String targetPath) {
            return !targetPath.startsWith("forbidden/");
        }

        @Override
        public void afterCopy(PackageArtifact source, PackageArtifact target) {
            events.add("afterCopy " + id(source) + " -> " + id(target));
        }

        @Override
        public void afterPropertyChange(PackageArtifact artifact, String key, boolean removed, String[] values) {
            events.add("property " + id(artifact) + " " + key);
        }

        @Override
        public void afterRemoteDownload(PackageArtifact artifact) {
            // Including the checksum shows the artifact handed to the listener after a remote
            // download already has its SHA-1.
            events.add("afterRemoteDownload " + id(artifact) + " " + artifact.getSha1());
        }
    }

    /**
     * The library's virtual resolution: left to the request's header; it refuses what it is asked to resolve.
     */
    @Component
    static class RefusingVirtualResolution implements PackageVirtualResolutionAdapter {
        @Override
        public boolean shouldUsePackageVirtualResolution(String virtualRepoKey) {
            // Answers false for every key, so the request header alone turns on package
            // resolution.
            return false;
        }

        @Override
        public BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context) {
            events.add("resolve " + virtualRepo.getKey() + " " + context.getPath());
            // The 451 status and message are what the virtual repository reports back for the
            // resolved request.
            return new PackageUnfoundedResource(virtualRepo.getKey(), context.getPath(), "held back", 451);
        }
    }

    static final List<String> configEvents = new CopyOnWriteArrayList<>();

    @Component
    static class RecordingConfigListener implements PackageConfigChangedEventListener {
        @Override
        public void onGlobalConfigChange(PackageConfigChangedEventType type) {
            configEvents.add(type.name());
        }

        @Override
        public void onRepoConfigChange(PackageRepoConfigListenerContext context) {
            // Events of other repositories are skipped so the exact-list assertions see only
            // changes made by the test.
            if (ours(context.getRepoKey())) {
                configEvents.add(context.getRepoKey() + " " + context.getEventType() + " " + context.getRepoInfo() + " "
                        + context.getRepoConfigChanges());
            }
        }
    }

    static final List<String> jobRuns = new CopyOnWriteArrayList<>();

    @Component
    static class RecordingJobController implements PackageJobController {
        @Override
        public void run(String serviceName) {
            jobRuns.add(serviceName + " as " + org.talleto.api.context.ContextHelper.get()
                    .beanForType(InternalSecurityService.class).currentUsername());
        }
    }

    /**
     * The library's package rules: "phx-" repositories hold packages; their ".meta" files are expirable; Alpine
     * repositories are indexed.
     */
    @Component
    static class PhxSpecificationAdapter implements PackageSpecificationAdapter {
        /**
         * Only phx- repositories hold package artifacts, which keeps the listeners' records
         * limited to this test's repositories.
         */
        public boolean isPackageArtifact(String repoKey, String path) {
            return ours(repoKey);
        }

        public boolean isExpirable(String repoKey, PackageType packageType, String path) {
            // Makes ".meta" files in phx- repositories expirable, so their undeploy skips the
            // trash.
            return ours(repoKey) && path.endsWith(".meta");
        }

        public boolean shouldExcludeFromReplication(PackageType packageType, String path) {
            return false;
        }

        public boolean isLocallyGeneratedProperty(PackageType packageType, String propertyKey) {
            return false;
        }

        public boolean isSupportedPackage(PackageType packageType) {
            // By type only PackageType.ALPINE is supported, while by key every phx- repository is
            // supported.
            return packageType == PackageType.ALPINE;
        }

        public boolean isSupportedPackage(String repoKey) {
            return ours(repoKey);
        }

        public boolean hasReindex(RepoInfo repoInfo) {
            return false;
        }

        public boolean isViewable(String repoKey, String path) {
            return false;
        }

        public boolean shouldVerifyRemoteArtifact(PackageArtifact artifact) {
            return false;
        }

        public void verifyRemoteArtifactNotCorrupted(PackageArtifact artifact, java.io.InputStream is) {
        }

        public boolean shouldMarkOriginalPropertiesInBeforeEvents(String repoKey, String artifactPath) {
            return false;
        }

        public Set<String> excludePropertyValueFromMirroring(String propertyKey, Set<String> propValues, PackageType packageType) {
            return null;
        }

        /**
         * Returns the given repository map unchanged, so no virtual member is filtered out.
         */
        public Map<String, List<String>> getVirtualAllowedRepos(Map<String, String> packageTypeConfig, Map<String, List<String>> repos) {
            return repos;
        }
    }
}
