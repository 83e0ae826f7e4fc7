/*
 * Serves fixed upstream files from a local HTTP server and points two remote repositories, Maven
 * and Gems, at it inside a program started with the curation feature flags on. The
 * compliant-version service is built by hand with only the collaborators its controllers use. Each
 * controller test parses metadata, checks the curation request (versions, download URLs, release
 * dates), then feeds a curation response through curate and checks the rewritten metadata. The
 * remaining tests go through a real remote metadata download, the pass-through header check and
 * the curation settings of the running service.
 */
package org.talleto.curation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jfrog.ph.acl.model.curation.CurationPackageForResponse;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.model.curation.CurationVersionForRequest;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.talleto.addon.curation.CurationService;
import org.talleto.addon.curation.packages.PackageVersionCurationController;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.repo.PackageType;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.ph.PackageArtifactServiceImpl;
import org.talleto.ph.PackageSecurityServiceImpl;
import org.talleto.ph.curation.PackagesCurationCompliantVersionServiceImpl;
import org.talleto.ph.curation.PackagesCurationMetadataWrapper;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.security.InternalSecurityService;
import org.talleto.servicetrust.curation.CurationSettings;
import org.talleto.test.TestProgram;

/**
 * Compliant-version curation of remote metadata in the started program: the Maven and Gems controllers build
 * curation requests with release dates read from the remote repositories' upstream and drop the versions a
 * curation response blocks; the curation service refuses without the curation entitlement, so a remote metadata
 * download that asks for curation is served as the upstream has it.
 */
class CompliantVersionCurationTest {
    /**
     * Versions 1.0, 1.1 and 2.0, with 2.0 as latest and release; the latest and release tags sit
     * on separate lines, which one test relies on to cut both with a single replace.
     */
    static final String MAVEN_METADATA = """
            <metadata><groupId>org.acme</groupId><artifactId>lib</artifactId><versioning><latest>2.0</latest>
            <release>2.0</release><versions><version>1.0</version><version>1.1</version><version>2.0</version>
            </versions><lastUpdated>20230301123100</lastUpdated></versioning></metadata>""";
    /**
     * Keys are request paths. The Maven folder listing dates each version folder, with 1.1 dated
     * after 2.0; the Gems JSON has two 7.1.0 builds, one per platform, each with its own creation
     * time.
     */
    static final Map<String, String> upstreamFiles = Map.of("/maven/org/acme/lib/maven-metadata.xml", MAVEN_METADATA,
            "/maven/org/acme/lib/", """
                    <html><body><pre><a href="../">../</a>
                    <a href="1.0/">1.0/</a>          2021-01-10 10:00  -
                    <a href="1.1/">1.1/</a>          2023-03-01 12:30  -
                    <a href="2.0/">2.0/</a>          2022-06-15 08:00  -
                    <a href="maven-metadata.xml">maven-metadata.xml</a>  2023-03-01 12:31  512
                    </pre></body></html>""",
            "/gems/api/v1/versions/rails.json", """
                    [{"number":"7.0.0","platform":"ruby","created_at":"2022-12-15T10:00:00Z"},
                     {"number":"7.1.0","platform":"ruby","created_at":"2023-10-05T10:00:00Z"},
                     {"number":"7.1.0","platform":"java","created_at":"2023-10-06T10:00:00Z"}]""");
    /**
     * A compact-index info file: a "---" header, then one line per version, the java-platform
     * build named "7.1.0-java".
     */
    static final String RAILS_INFO = "---\n7.0.0 actionpack:= 7.0.0|checksum:aaa\n7.1.0 actionpack:= 7.1.0|checksum:bbb\n"
            + "7.1.0-java |checksum:ccc\n";

    @TempDir
    static File homeDir;
    static HttpServer upstream;
    static String base;
    static TestProgram program;
    static PackagesCurationCompliantVersionServiceImpl<PackagesCurationMetadataWrapper> curation;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, read back into base once the server has
        // started.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", exchange -> {
            String content = upstreamFiles.get(exchange.getRequestURI().getPath());
            // Unknown paths and HEAD requests get an empty body; unknown paths also get 404.
            byte[] body = content == null || "HEAD".equals(exchange.getRequestMethod()) ? new byte[0]
                    : content.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body of any length.
            exchange.sendResponseHeaders(content == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        upstream.start();
        base = "http://localhost:" + upstream.getAddress().getPort();
        // The properties must be on disk before start; they turn on the Maven and Gems
        // compliant-version handling and the Maven release-date parser.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.mavenCurationComplaintVersionEnabled=true
                        artifactory.gemsCurationComplaintVersionEnabled=true
                        artifactory.mavenReleaseDatesParserForCurationEnabled=true
                        """);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Both repositories are created under the system identity, each with its upstream URL
        // under the local server.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                remote("mvn-remote", RepoType.Maven, base + "/maven"), remote("gems-remote", RepoType.Gems, base + "/gems")),
                false));
        // as the package handler's bean config builds it (that config is not joined yet): the parts these
        // controllers use are the remote requests and the current user name
        PackageArtifactService artifacts = new PackageArtifactServiceImpl(null, program.bean(InternalRepositoryService.class));
        curation = new PackagesCurationCompliantVersionServiceImpl<>(null, artifacts, null, null,
                new PackageSecurityServiceImpl(program.bean(InternalSecurityService.class), null, null, null, null, null,
                        null), null);
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    /**
     * Sets only key, package type and URL; also used at the end with the bare server URL as a
     * repository to ask about.
     */
    static RemoteRepoConfig remote(String key, RepoType type, String url) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(type);
        remote.getRepoTypeConfig().setUrl(url);
        return remote;
    }

    static InputStream text(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Listing times carry no zone; the expected instants read them as UTC.
     */
    static Instant utc(String dateTime) {
        return LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC);
    }

    /**
     * Wraps the blocked versions of one package in a curation response, lets the controller
     * rewrite the parsed origin, and returns the serialised result as UTF-8 text, closing the
     * stream.
     */
    static <T extends PackagesCurationMetadataWrapper> String curate(PackageVersionCurationController<T> controller,
            T origin, String blockedPackage, String... blocked) throws Exception {
        T curated = controller.getCuratedMetadataModel(new CurationResponse(List.of(
                new CurationPackageForResponse(blockedPackage, List.of(blocked)))), origin);
        try (InputStream in = controller.toInputStream(curated)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void mavenMetadataIsCuratedWithReleaseDatesFromTheUpstreamListing() throws Exception {
        var controller = curation.createGAVCController(PackageType.MAVEN);
        // Only the metadata file is a candidate for curation, not artifact files under version
        // folders.
        assertTrue(controller.shouldCheckForCuration("org/acme/lib/maven-metadata.xml"));
        assertFalse(controller.shouldCheckForCuration("org/acme/lib/1.0/lib-1.0.jar"));
        var origin = controller.getMetadataModelOrigin(text(MAVEN_METADATA));
        // The upstream serves the folder listing under this URL's parent, and its dates become the
        // release dates.
        CurationRequest request = controller.createMetadataCurationRequest(origin, "mvn-remote",
                base + "/maven/org/acme/lib/maven-metadata.xml");
        assertEquals(PackageType.MAVEN, request.packageType());
        // The package name is groupId:artifactId.
        assertEquals("org.acme:lib", request.packages().getFirst().packageName());
        String folder = base + "/maven/org/acme/lib/";
        // Each version points to the pom in its own folder. Order is 2.0, 1.1, 1.0 even though 1.1
        // has the later date, so it does not follow the listing dates.
        assertEquals(List.of(
                new CurationVersionForRequest("2.0", folder + "2.0/lib-2.0.pom", utc("2022-06-15T08:00")),
                new CurationVersionForRequest("1.1", folder + "1.1/lib-1.1.pom", utc("2023-03-01T12:30")),
                new CurationVersionForRequest("1.0", folder + "1.0/lib-1.0.pom", utc("2021-01-10T10:00"))),
                request.packages().getFirst().versions());

        // With 2.0 blocked, latest and release both fall back to 1.1 and 2.0 leaves the versions
        // list.
        String curated = curate(controller, origin, "org.acme:lib", "2.0");
        assertTrue(curated.contains("<latest>1.1</latest>") && curated.contains("<release>1.1</release>"), curated);
        assertTrue(curated.contains("<version>1.0</version>") && !curated.contains("<version>2.0</version>"), curated);
    }

    @Test
    void mavenVersionsWithoutAListingGoByVersionAfterTheVersionTagAndAllBlockedKeepsTheMetadata() throws Exception {
        var controller = curation.createGAVCController(PackageType.MAVEN);
        // A group with no listing upstream (404); both tags are cut and a top-level version 1.1 is
        // added before versioning.
        var origin = controller.getMetadataModelOrigin(text(MAVEN_METADATA.replace("org.acme", "org.other")
                .replace("<latest>2.0</latest>\n<release>2.0</release>", "").replace("<versioning>",
                        "<version>1.1</version><versioning>")));
        CurationRequest request = controller.createMetadataCurationRequest(origin, "mvn-remote",
                base + "/maven/org/other/lib/maven-metadata.xml");
        // The top-level version 1.1 comes first, then 2.0 and 1.0.
        assertEquals(List.of("1.1", "2.0", "1.0"), request.packages().getFirst().versions().stream()
                .map(CurationVersionForRequest::version).toList());
        // With no listing, every version's release date is Instant.EPOCH.
        assertTrue(request.packages().getFirst().versions().stream().allMatch(v -> v.releaseDate() == Instant.EPOCH));
        // Blocking every version returns the metadata unchanged, 2.0 still included.
        assertTrue(curate(controller, origin, "org.other:lib", "1.0", "1.1", "2.0").contains("<version>2.0</version>"));
    }

    @Test
    void mavenMetadataWithALatestButNoReleaseIsCurated() throws Exception {
        var controller = curation.createGAVCController(PackageType.MAVEN);
        // The release tag is removed while latest 2.0 stays.
        var origin = controller.getMetadataModelOrigin(text(MAVEN_METADATA.replace("org.acme", "org.snap")
                .replace("<release>2.0</release>", "")));
        CurationRequest request = controller.createMetadataCurationRequest(origin, "mvn-remote",
                base + "/maven/org/snap/lib/maven-metadata.xml");
        assertEquals(List.of("2.0", "1.1", "1.0"), request.packages().getFirst().versions().stream()
                .map(CurationVersionForRequest::version).toList());
        // Blocking only 1.0 keeps latest at 2.0 and drops 1.0 from the versions.
        String curated = curate(controller, origin, "org.snap:lib", "1.0");
        assertTrue(curated.contains("<latest>2.0</latest>") && !curated.contains("<version>1.0</version>"), curated);
    }

    @Test
    void gemsInfoFileIsCuratedWithUploadTimesFromTheVersionsApi() throws Exception {
        var controller = curation.createGemsController();
        // An info path with one gem name counts; a longer path under info does not.
        assertTrue(controller.shouldCheckForCuration("/info/rails"));
        assertFalse(controller.shouldCheckForCuration("info/rails/extra"));
        var origin = controller.getMetadataModelOrigin(text(RAILS_INFO));
        // Upload times come from the versions API of the same upstream, fetched for the gem named
        // in the info URL.
        CurationRequest request = controller.createMetadataCurationRequest(origin, "gems-remote", base + "/gems/info/rails");
        // Newest first by upload time: the java build's time is matched to the "7.1.0-java" line,
        // and every URL points to the .gem file under gems.
        assertEquals(List.of(
                new CurationVersionForRequest("7.1.0-java", base + "/gems/gems/rails-7.1.0-java.gem",
                        Instant.parse("2023-10-06T10:00:00Z")),
                new CurationVersionForRequest("7.1.0", base + "/gems/gems/rails-7.1.0.gem",
                        Instant.parse("2023-10-05T10:00:00Z")),
                new CurationVersionForRequest("7.0.0", base + "/gems/gems/rails-7.0.0.gem",
                        Instant.parse("2022-12-15T10:00:00Z"))), request.packages().getFirst().versions());
        // Blocking 7.1.0 removes only the ruby build's line; "7.1.0-java" is a separate version
        // name and stays.
        assertEquals("---\n7.0.0 actionpack:= 7.0.0|checksum:aaa\n7.1.0-java |checksum:ccc\n",
                curate(controller, origin, "rails", "7.1.0"));
    }

    @Test
    void gemsVersionsWithoutUploadTimesGoByGemVersionAndAnotherPackagesVerdictKeepsTheFile() throws Exception {
        var controller = curation.createGemsController();
        // No versions JSON exists for rack upstream, so no upload times are found.
        var origin = controller.getMetadataModelOrigin(text("---\n2.2.0 |checksum:a\n2.10.0 |checksum:b\n"
                + "2.2.0.rc1 |checksum:c\n"));
        CurationRequest request = controller.createMetadataCurationRequest(origin, "gems-remote", base + "/gems/info/rack");
        // Ordered by gem version: 2.10.0 above 2.2.0 since segments compare as numbers, and the
        // rc1 prerelease below its release.
        assertEquals(List.of("2.10.0", "2.2.0", "2.2.0.rc1"), request.packages().getFirst().versions().stream()
                .map(CurationVersionForRequest::version).toList());
        // The response blocks a different package, so the file comes back byte for byte.
        assertEquals("---\n2.2.0 |checksum:a\n2.10.0 |checksum:b\n2.2.0.rc1 |checksum:c\n",
                curate(controller, origin, "rails", "2.2.0"));
    }

    @Test
    void remoteMetadataDownloadAsksForCurationWhichIsRefusedWithoutALicenceSoTheOriginalIsServed() throws Exception {
        // Captures the service's log events at DEBUG; the finally block detaches the appender and
        // resets the level to inherit from its parent.
        Logger serviceLog = (Logger) LoggerFactory.getLogger(PackagesCurationCompliantVersionServiceImpl.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        serviceLog.addAppender(logged);
        serviceLog.setLevel(Level.DEBUG);
        try {
            InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
            RemoteRepo<?, ?> remote = repositories.remoteRepositoryByKey("mvn-remote");
            NullRequestContext context = new NullRequestContext(RepoPathFactory.create("mvn-remote", "org/acme/lib/maven-metadata.xml"));
            // Goes through the remote repository to the local upstream; the body must match the
            // upstream text exactly.
            try (ResourceStreamHandle handle = repositories.getResourceStreamHandle(context, remote, remote.getInfo(context))) {
                assertEquals(MAVEN_METADATA, new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            // The service logs just one line: compliant-version curation is off for this
            // repository, since the program has no curation entitlement.
            assertEquals(List.of("Curation compliant version is disabled for repo: mvn-remote"),
                    logged.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
        } finally {
            serviceLog.detachAppender(logged);
            serviceLog.setLevel(null);
        }
    }

    @Test
    void passThroughHeaderCountsOnlyWithATrueValueInAnyCase() {
        assertTrue(CurationPassThroughUtils.isPassThroughHeaderPresent(Map.of("x-artifactory-pass-through", "yes")));
        // A mixed-case header name with "no" and an unrelated header with "true" both count as
        // absent.
        assertFalse(CurationPassThroughUtils.isPassThroughHeaderPresent(Map.of("X-Artifactory-Pass-Through", "no")));
        assertFalse(CurationPassThroughUtils.isPassThroughHeaderPresent(Map.of("X-Other", "true")));
    }

    @Test
    void curationServiceKeepsItsSettingsButIsRefusedWithoutTheCurationEntitlement() {
        CurationService service = program.bean(CurationService.class);
        // Settings are saved and the cache dropped so the reads below see the stored values.
        service.updateCurationSettings(CurationSettings.builder().jfrogCurationNamespace("ns").enabled(true)
                .indexVersionsCompliantEnabled(true).forceCVSPackages(Set.of(PackageType.MAVEN)).build());
        service.invalidateSettingsCache();
        assertEquals(Set.of(PackageType.MAVEN), service.getForceCVSPackages());
        assertTrue(service.getCurationSettings().enabled());
        // Without the entitlement every enabled check is false although the stored settings say
        // enabled.
        assertFalse(service.isEntitled());
        assertFalse(service.isEnabled() || service.isIndexVersionsCompliantEnabled()
                || service.isCurationEnabledForRepo(remote("mvn-remote", RepoType.Maven, base)));
        // Filtering returns null rather than a filtered result when not entitled.
        assertNull(service.filterBlockedVersions(new CurationRequest("mvn-remote", PackageType.MAVEN, List.of(), "admin")));
    }
}
