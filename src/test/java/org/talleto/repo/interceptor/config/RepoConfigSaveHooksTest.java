/*
 * Runs every repository save hook and validator against one started program that all tests share,
 * so repositories saved by one test stay for the others and each test uses keys of its own.
 * start() boots the program with the property flags the checks depend on, collects every published
 * UnifiedEvent, signs in as admin and edits the central descriptor. The tests then call save(),
 * which is one bulk upsert, and check what was refused, stripped, encrypted or announced. Tests
 * that change shared state, such as the security context, offline triggers or the log appenders,
 * restore it in a finally block.
 */
package org.talleto.repo.interceptor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.InvalidOperationException;
import org.talleto.exception.http.BadRequestException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.ReleaseBundleRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.CdnRedirectRepoConfig;
import org.talleto.repo.DownloadRedirectRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.modle.AllowedRemoteUrlsConfig;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.repo.remote.CustomHttpHeader;
import org.talleto.repo.validator.virtual.VirtualRepoPackageValidator;
import org.talleto.service.ProhibitedUrlsService;
import org.talleto.service.RemoteRepoOfflineGuardService;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonServiceImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.test.TestProgram;
import org.talleto.unifiedevent.UnifiedEvent;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData;
import org.talleto.util.UnsupportedByLicenseException;

/**
 * The hooks and validators that every repository config save of the started program runs.
 */
class RepoConfigSaveHooksTest {
    /**
     * Filled by the listener registered in start() and read by the test thread, so it is a
     * CopyOnWriteArrayList: reading it while an event is added cannot throw
     * ConcurrentModificationException. Tests that inspect it clear it first, because events from
     * earlier saves stay in it.
     */
    static final List<UnifiedEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Started once in start() and closed in stop(); every test works on the same store, descriptor
     * and security context.
     */
    static TestProgram program;
    static InternalRepositoryConfigService service;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The properties file is written into etc by the callback before the program boots, so the
        // flags are already set when the save hooks read them. They cover the package type
        // mismatch block, smart repository URL validation, repository CUD events and the allowed
        // remote URL dry run.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.virtual.block.package.type.mismatch=true
                artifactory.validate.self.pointing.smart.repo.url=true
                artifactory.repoCudWorkerEventsEnabled=true
                artifactory.allowedRemoteUrlsDryRun=false
                """));
        // Registered after the program has started, so it catches only events from the tests' own
        // saves. It keeps only application events whose payload is a UnifiedEvent.
        program.context().addApplicationListener(event -> {
            if (event instanceof PayloadApplicationEvent<?> payload && payload.getPayload() instanceof UnifiedEvent e) {
                events.add(e);
            }
        });
        service = program.bean(InternalRepositoryConfigService.class);
        // Every test runs as admin. onlyAdminsAndProjectAdminsChangeRepositories clears this and
        // signs in again in its finally block.
        program.bean(SecurityService.class).authenticateAsAdmin();
        CentralConfigService central = program.bean(CentralConfigService.class);
        // The mutable descriptor changes only after saveEditedDescriptorAndReload. The URL base is
        // set here, and forcing Helm metadata name and version is what
        // helmRepositoriesGetTheEnforcedLayoutFieldsThatCannotChange expects new Helm repositories
        // to inherit as "true".
        CentralConfigDescriptorImpl descriptor = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
        descriptor.setUrlBase("http://localhost:8081/base");
        descriptor.getRepositoriesGeneralConfig().getHelm().setForceMetadataNameVersion(true);
        central.saveEditedDescriptorAndReload(descriptor);
    }

    @AfterAll
    static void stop() {
        // The security context is thread-local, so it is cleared on this thread before the program
        // shuts down.
        SecurityContextHolder.clearContext();
        program.close();
    }

    /**
     * Rethrows IOException as UncheckedIOException, so callers such as the start() callback need
     * not declare a checked exception.
     */
    static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * All configs go to the service in a single bulk call. Because of this, a virtual repository
     * can reference a local repository that is saved in the same call (see
     * referencesMustExistAndStaleOnesAreClearedOnUpdate).
     */
    static void save(RepoConfig... configs) {
        service.bulkUpsertRepoConfigs(List.of(configs), false);
    }

    /**
     * Returns a Generic remote repository. Tests that need another type call setPackageType
     * afterwards, and url may be null to test the missing URL case.
     */
    static RemoteRepoConfig remote(String key, String url) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(RepoType.Generic);
        remote.getRepoTypeConfig().setUrl(url);
        return remote;
    }

    /**
     * List.of rejects null elements, so every member key passed in refs must be non-null. Member
     * order is kept as given.
     */
    static VirtualRepoConfig virtual(String key, RepoType type, String... refs) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(type);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of(refs));
        return virtual;
    }

    @Test
    void buildInfoRepositoryIsAddedOnceAndOnlyLocal() {
        save(LocalRepoConfig.create("first-local", RepoType.Generic));
        assertEquals(RepoType.BuildInfo, service.getRepoConfigByKey("artifactory-build-info").getPackageType());
        save(LocalRepoConfig.create("second-local", RepoType.Generic));
        assertEquals(1, service.getRepoConfigsByPackageType(RepoType.BuildInfo).size());
        RemoteRepoConfig builds = remote("builds-remote", "http://upstream.invalid/builds");
        builds.setPackageType(RepoType.BuildInfo);
        // The remote is refused for its BuildInfo package type alone, since its URL is an ordinary
        // .invalid upstream.
        assertThrows(ConfigurationException.class, () -> save(builds));
        assertThrows(ConfigurationException.class, () -> save(LocalRepoConfig.create("artifactory-build-info-1",
                RepoType.BuildInfo), LocalRepoConfig.create("artifactory-build-info-2", RepoType.BuildInfo)));
        // A refused save leaves no partial repository behind.
        assertFalse(service.exists("builds-remote"));
    }

    @Test
    void licenceGatedHooksEndInTheirRefusal() {
        LocalRepoConfig redirected = LocalRepoConfig.create("redirect-local", RepoType.Generic);
        redirected.getRepoTypeConfig().setDownloadRedirectConfig(enabledRedirect());
        redirected.getRepoTypeConfig().setCdnRedirectRepoConfig(enabledCdn());
        // Both redirects are enabled on the submitted config. The assertions on the re-read stored
        // copy show that the hooks set them to null instead of refusing the save.
        save(redirected);
        // no download redirect without its entitlement, no CDN redirect on a self-hosted server
        LocalRepoConfig stored = (LocalRepoConfig) service.getRepoConfigByKey("redirect-local");
        assertNull(stored.getRepoTypeConfig().getDownloadRedirectConfig());
        assertNull(stored.getRepoTypeConfig().getCdnRedirectRepoConfig());
        // no edge uploads repository without the edge entitlement
        assertFalse(service.exists("artifactory-edge-uploads"));
        // release bundle repositories need their entitlement once the server runs
        assertThrows(UnsupportedByLicenseException.class, () -> save(ReleaseBundleRepoConfig.create("bundles-local")));
        assertFalse(service.exists("bundles-local"));
    }

    /**
     * Only the enabled flag is set; every other field keeps its default.
     */
    static DownloadRedirectRepoConfig enabledRedirect() {
        DownloadRedirectRepoConfig redirect = new DownloadRedirectRepoConfig();
        redirect.setEnabled(true);
        return redirect;
    }

    static CdnRedirectRepoConfig enabledCdn() {
        CdnRedirectRepoConfig cdn = new CdnRedirectRepoConfig();
        cdn.setEnabled(true);
        return cdn;
    }

    @Test
    void reservedKeysAreRefusedOnCreate() {
        assertThrows(BadRequestException.class, () -> save(LocalRepoConfig.create("jfrog-support-bundle", RepoType.Generic)));
        assertThrows(BadRequestException.class, () -> save(LocalRepoConfig.create("release-bundles", RepoType.Generic)));
    }

    @Test
    void referencesMustExistAndStaleOnesAreClearedOnUpdate() {
        // The same config object is reused. Each refusal below must come from the one reference
        // that is still unknown at that point.
        LocalRepoConfig unknownLayout = LocalRepoConfig.create("layout-local", RepoType.Generic);
        unknownLayout.getBaseConfig().setRepoLayoutRef("no-such-layout");
        assertThrows(ConfigurationException.class, () -> save(unknownLayout));
        // The layout is made valid first, so the second refusal can come only from the unknown
        // property set.
        unknownLayout.getBaseConfig().setRepoLayoutRef("simple-default");
        unknownLayout.getRepoTypeConfig().setPropertySetRefs(List.of("no-such-set"));
        assertThrows(ConfigurationException.class, () -> save(unknownLayout));
        assertThrows(ConfigurationException.class, () -> save(virtual("refs-virtual", RepoType.Generic, "no-such-repo")));

        // The member and its virtual repository are saved in one bulk call, with the member listed
        // first.
        save(LocalRepoConfig.create("member-local", RepoType.Generic), virtual("refs-virtual", RepoType.Generic, "member-local"));
        // a member that went away is dropped from the virtual repository on its next save
        service.deleteRepoConfig("member-local");
        // Deleting the member does not itself need to rewrite the virtual repository. The empty
        // ref list is checked only after this unrelated description edit is saved.
        VirtualRepoConfig kept = service.getVirtualRepoConfigByKey("refs-virtual");
        kept.getBaseConfig().setDescription("edited");
        save(kept);
        assertEquals(List.of(), service.getVirtualRepoConfigByKey("refs-virtual").getRepoTypeConfig().getRepositoryRefs());

        // a remote layout that went away is cleared, the base layout stays
        CentralConfigService central = program.bean(CentralConfigService.class);
        // The layout must be in the reloaded descriptor before the remote references it; otherwise
        // the save is refused like the unknown layout at the start of this test.
        CentralConfigDescriptorImpl descriptor = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
        RepoLayout temporary = new RepoLayout();
        temporary.setName("temporary-layout");
        temporary.setArtifactPathPattern("[orgPath]/[module]-[baseRev].[ext]");
        descriptor.getRepoLayouts().put("temporary-layout", temporary);
        central.saveEditedDescriptorAndReload(descriptor);
        RemoteRepoConfig layouts = remote("layouts-remote", "http://upstream.invalid/layouts");
        // The base layout is set explicitly, so the last assertion can show it survives while the
        // remote layout reference is cleared.
        layouts.getBaseConfig().setRepoLayoutRef("simple-default");
        layouts.getRepoTypeConfig().setRemoteRepoLayoutRef("temporary-layout");
        save(layouts);
        descriptor = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
        // The layout is removed only after the remote was stored with a reference to it, which
        // leaves a stale reference in the stored config.
        descriptor.getRepoLayouts().remove("temporary-layout");
        central.saveEditedDescriptorAndReload(descriptor);
        RemoteRepoConfig stale = (RemoteRepoConfig) service.getRepoConfigByKey("layouts-remote");
        stale.getBaseConfig().setDescription("edited");
        // A plain description edit is enough to run the update hooks that drop the stale remote
        // layout reference.
        save(stale);
        RemoteRepoConfig cleared = (RemoteRepoConfig) service.getRepoConfigByKey("layouts-remote");
        assertNull(cleared.getRepoTypeConfig().getRemoteRepoLayoutRef());
        assertEquals("simple-default", cleared.getBaseConfig().getRepoLayoutRef());
    }

    @Test
    void virtualRepositoriesKeepTheirDefaultDeploymentAndPackageType() {
        save(LocalRepoConfig.create("npm-local", RepoType.Npm), LocalRepoConfig.create("gen-local", RepoType.Generic));
        VirtualRepoConfig deployOutside = virtual("deploy-virtual", RepoType.Generic, "gen-local");
        deployOutside.getRepoTypeConfig().setDefaultDeploymentRepoRef("npm-local");
        // gen-local is the only member, while the default deployment points at npm-local, which is
        // not a member. This is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> save(deployOutside));
        // only a generic virtual repository may mix package types
        assertThrows(ConfigurationException.class, () -> save(virtual("mixed-virtual", RepoType.Npm, "npm-local", "gen-local")));
        assertFalse(service.exists("mixed-virtual"));
        // One bulk call saves the same Npm member in a single-type virtual repository and in a
        // mixed Generic one.
        save(virtual("npm-virtual", RepoType.Npm, "npm-local"), virtual("any-virtual", RepoType.Generic, "npm-local", "gen-local"));
        assertTrue(service.exists("npm-virtual") && service.exists("any-virtual"));
    }

    @Test
    void remotePasswordIsStoredEncrypted() {
        RemoteRepoConfig remote = remote("secret-remote", "http://upstream.invalid/secret");
        remote.getRepoTypeConfig().setUsername("reader");
        remote.getRepoTypeConfig().setPassword("s3cret-word");
        save(remote);
        // Reads the raw bytes kept by the storage layer, bypassing the service, and decodes them
        // as UTF-8 text.
        String blob = new String(program.bean(RepositoryConfigStorageService.class).findByKey("secret-remote")
                .getRepositoryInfoBlob(), StandardCharsets.UTF_8);
        assertFalse(blob.contains("s3cret-word"), blob);
        String stored = ((RemoteRepoConfig) service.getRepoConfigByKey("secret-remote")).getRepoTypeConfig().getPassword();
        assertNotEquals("s3cret-word", stored);
        // decryptIfNeeded turns the stored value back into the original password. This shows the
        // service hands out the encrypted form.
        assertEquals("s3cret-word", CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), stored));
    }

    @Test
    void remoteUrlsAreChecked() {
        // missing URL
        assertThrows(ConfigurationException.class, () -> save(remote("nourl-remote", null)));
        // the upstream may not be this server itself
        assertThrows(IllegalArgumentException.class, () -> save(remote("self-remote", "http://localhost:8082/other")));
        // invalid custom header
        RemoteRepoConfig headers = remote("headers-remote", "http://upstream.invalid/headers");
        // A custom header that sets Host is expected to be rejected.
        headers.getRepoTypeConfig().setCustomHttpHeaders(List.of(new CustomHttpHeader("Host", "elsewhere", false)));
        assertThrows(IllegalArgumentException.class, () -> save(headers));
        // None of the three refused remotes was stored.
        assertFalse(service.exists("nourl-remote") || service.exists("self-remote") || service.exists("headers-remote"));
    }

    @Test
    void remoteUrlsMustBeAllowedForTheirPackageType() {
        AllowedRemoteUrlsConfig allowed = new AllowedRemoteUrlsConfig();
        allowed.setGloballyAllowedUrls(Map.of("http://maven-only.invalid/", Set.of("maven")));
        // The allowed URLs are written as a config entry, and syncAllowedRemoteUrls then loads
        // them into the service before the saves below are checked against them.
        program.bean(ConfigsService.class).addOrUpdateConfig(ConfigsServiceKey.PACKAGES_ALLOWED_REMOTE_URLS, allowed, 1L);
        program.bean(ProhibitedUrlsService.class).syncAllowedRemoteUrls();
        RemoteRepoConfig npm = remote("npm-elsewhere", "http://maven-only.invalid/npm");
        npm.setPackageType(RepoType.Npm);
        assertThrows(ConfigurationException.class, () -> save(npm));
        assertFalse(service.exists("npm-elsewhere"));
        RemoteRepoConfig maven = remote("maven-allowed", "http://maven-only.invalid/maven");
        maven.setPackageType(RepoType.Maven);
        save(maven);
        // the same rule holds each download
        assertFalse(program.bean(RemoteReposInvalidUrlInterceptor.class).isRemoteDownloadAllowed(npm,
                RepoPathFactory.create("npm-elsewhere", "a.tgz")));
    }

    @Test
    void theLongestAllowedUrlPrefixDecidesForARemoteUrl() {
        AllowedRemoteUrlsConfig allowed = new AllowedRemoteUrlsConfig();
        allowed.setGloballyAllowedUrls(Map.of("http://registry.invalid/", Set.of("maven"),
                "http://registry.invalid/npm/", Set.of("npm")));
        program.bean(ConfigsService.class).addOrUpdateConfig(ConfigsServiceKey.PACKAGES_ALLOWED_REMOTE_URLS, allowed, 1L);
        program.bean(ProhibitedUrlsService.class).syncAllowedRemoteUrls();
        RemoteRepoConfig npm = remote("npm-nested-prefix", "http://registry.invalid/npm/registry");
        npm.setPackageType(RepoType.Npm);
        save(npm);
        RemoteRepoConfig maven = remote("maven-nested-prefix", "http://registry.invalid/npm/maven");
        maven.setPackageType(RepoType.Maven);
        assertThrows(ConfigurationException.class, () -> save(maven));
        assertTrue(service.exists("npm-nested-prefix") && !service.exists("maven-nested-prefix"));
    }

    @Test
    void smartRemoteUrlsMustNameTheirPackagePrefix() {
        RemoteRepoConfig plain = remote("pods-plain", "http://upstream.invalid/artifactory/pods-remote");
        plain.setPackageType(RepoType.CocoaPods);
        assertTrue(assertThrows(ConfigurationException.class, () -> save(plain)).getMessage()
                .contains("must contain the package-specific URL prefix"));
        RemoteRepoConfig smart = remote("pods-smart", "http://upstream.invalid/artifactory/api/pods/pods-remote");
        smart.setPackageType(RepoType.CocoaPods);
        save(smart);
        assertTrue(service.exists("pods-smart") && !service.exists("pods-plain"));
    }

    @Test
    void guardedUpstreamsCannotBeAddedOrSwitchedTo() {
        // The triggers are passed to the guard directly. The finally block sets the mode to
        // PFW3_OFF and passes them again, so remotes saved by later tests on the shared program
        // are not matched by the shady-mirror substring.
        RemoteRepoOfflineGuardService guard = program.bean(RemoteRepoOfflineGuardService.class);
        RemoteRepoOfflineTriggersConfig triggers = new RemoteRepoOfflineTriggersConfig();
        triggers.setMode(RemoteRepoOfflineTriggersConfig.Mode.PFW3_ALL);
        triggers.setUrlSubstrings(Set.of("shady-mirror"));
        guard.updateTriggers(triggers);
        try {
            // The substring is matched inside the host name, and the new remote is refused.
            assertThrows(IllegalArgumentException.class, () -> save(remote("shady-remote", "http://shady-mirror.invalid/a")));
            assertFalse(service.exists("shady-remote"));
            RemoteRepoConfig plain = remote("plain-remote", "http://plain.invalid/a");
            save(plain);
            // Only the local object changes; the re-read stored config must still hold the
            // original URL after the refused update.
            plain.getRepoTypeConfig().setUrl("http://shady-mirror.invalid/b");
            assertThrows(IllegalArgumentException.class, () -> save(plain));
            assertEquals("http://plain.invalid/a", ((RemoteRepoConfig) service.getRepoConfigByKey("plain-remote")).getRepoTypeConfig().getUrl());
        } finally {
            triggers.setMode(RemoteRepoOfflineTriggersConfig.Mode.PFW3_OFF);
            guard.updateTriggers(triggers);
        }
    }

    @Test
    void helmRepositoriesGetTheEnforcedLayoutFieldsThatCannotChange() {
        // The new Helm repository inherits forceMetadataNameVersion as "true" from the general
        // Helm config set in start(). Saving a changed value is refused with
        // IllegalArgumentException.
        save(LocalRepoConfig.create("helm-local", RepoType.Helm));
        RepoConfig helm = service.getRepoConfigByKey("helm-local");
        assertEquals("true", helm.getPackageTypeConfig().get("forceMetadataNameVersion"));
        helm.getPackageTypeConfig().put("forceMetadataNameVersion", "false");
        assertThrows(IllegalArgumentException.class, () -> save(helm));
    }

    @Test
    void onlyAdminsAndProjectAdminsChangeRepositories() {
        // With the context cleared, the save runs unauthenticated and is expected to fail with
        // status 403.
        SecurityContextHolder.clearContext();
        try {
            ConfigurationException refused = assertThrows(ConfigurationException.class,
                    () -> save(LocalRepoConfig.create("anonymous-local", RepoType.Generic)));
            assertEquals(403, refused.getStatusCode());
        } finally {
            // Signing in again before the exists check gives later tests the admin context they
            // expect.
            program.bean(SecurityService.class).authenticateAsAdmin();
        }
        assertFalse(service.exists("anonymous-local"));
    }

    @Test
    void repoConfigEventsAndUpdateLogCarryMaskedConfigs() throws InterruptedException {
        // The logger is cast to the Logback class so a ListAppender can collect its events. The
        // appender is started first, because Logback appenders that are not started drop events.
        Logger updateLog = (Logger) LoggerFactory.getLogger(LogUpdateRepoConfigChangeInterceptor.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        updateLog.addAppender(appender);
        try {
            events.clear();
            RemoteRepoConfig remote = remote("events-remote", "http://upstream.invalid/events");
            remote.getRepoTypeConfig().setPassword("event-secret");
            save(remote);
            // Other repositories may publish events too, so only this key's events are compared,
            // and they must arrive in before, then after order.
            assertEquals(List.of(SupportedUnifiedEvents.BEFORE_REPO_CREATE, SupportedUnifiedEvents.AFTER_REPO_CREATE),
                    events.stream().filter(e -> e.repoKey().equals("events-remote")).map(UnifiedEvent::type).toList());
            // The last collected event is expected to be the after create event. Its repoConfig
            // data must name the repository type and must not contain the password in its text
            // form.
            RepoConfigEventData created = (RepoConfigEventData) events.getLast().data().get("repoConfig");
            assertEquals("remote", created.getMetadata().repoType());
            assertFalse(String.valueOf(created.getConfig()).contains("event-secret"));

            events.clear();
            RemoteRepoConfig update = (RemoteRepoConfig) service.getRepoConfigByKey("events-remote");
            // Blacking out the remote is the single change, so the update event's change
            // attributes must include it.
            update.getRepoTypeConfig().setBlackedOut(true);
            save(update);
            RepoConfigEventData updated = (RepoConfigEventData) events.getLast().data().get("repoConfig");
            assertEquals(SupportedUnifiedEvents.AFTER_REPO_UPDATE, events.getLast().type());
            assertTrue(updated.getChangeAttributes().stream().anyMatch(a -> a.attribute().contains("blackedOut")),
                    String.valueOf(updated.getChangeAttributes()));
            // The log message may appear after save returns. The loop polls up to 1200 times every
            // 100 ms, about 120 seconds, and stops as soon as any message mentions "blacked out".
            // The exact wording is then checked.
            for (int i = 0; i < 1200 && appender.list.stream().noneMatch(e -> e.getFormattedMessage().contains("blacked out")); i++) {
                Thread.sleep(100);
            }
            assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage()
                    .equals("Repository 'events-remote' has been blacked out")));
        } finally {
            // Detaching in finally keeps the appender from collecting log events after this test.
            updateLog.detachAppender(appender);
        }
    }

    @Test
    void huggingFaceVirtualMembersMustUseTheMlLayout() {
        // new repositories take the configured layout, by default the older one
        save(LocalRepoConfig.create("hf-local", RepoType.HuggingFaceML));
        // A new HuggingFaceML repository gets isMlRepoLayout stored as "false".
        assertEquals("false", service.getRepoConfigByKey("hf-local").getPackageTypeConfig().get("isMlRepoLayout"));
        VirtualRepoPackageValidator validator = program.bean(VirtualRepoPackageValidator.class);
        // The validator is called directly, so neither virtual repository is saved. A
        // HuggingFaceML virtual repository refuses a member on the older layout, while a Generic
        // one accepts it.
        assertThrows(InvalidOperationException.class,
                () -> validator.validate(virtual("hf-virtual", RepoType.HuggingFaceML, "hf-local")));
        validator.validate(virtual("gen-hf-virtual", RepoType.Generic, "hf-local"));
    }

    @Test
    void aSingleServerSavesWhateverVersionAStalePeerRowNames() throws Exception {
        ArtifactoryJdbcHelper jdbcHelper = program.bean(ArtifactoryJdbcHelper.class);
        ArtifactoryServersCommonServiceImpl servers = program.bean(ArtifactoryServersCommonServiceImpl.class);
        long now = System.currentTimeMillis();
        // The values are positional and follow the table's column order: server id, two
        // timestamps, state and version.
        jdbcHelper.executeUpdate("INSERT INTO artifactory_servers VALUES (?, ?, ?, ?, ?)", "older-peer", now, "RUNNING", "0.0.1", now);
        try {
            // The uncached lookup confirms the inserted peer is visible as a running member before
            // the save.
            assertEquals(1, servers.getOtherRunningHaMembersWithOutCache().size());
            // version alignment is a cluster check; this server runs alone
            save(LocalRepoConfig.create("aligned-local", RepoType.Generic));
            assertTrue(service.exists("aligned-local"));
        } finally {
            jdbcHelper.executeUpdate("DELETE FROM artifactory_servers WHERE server_id = ?", "older-peer");
        }
    }
}
