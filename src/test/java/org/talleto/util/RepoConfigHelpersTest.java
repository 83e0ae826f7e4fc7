package org.talleto.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.test.TestProgram;

class RepoConfigHelpersTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.remoteRepoEnforceMinimumMetadataCachePeriod=true
                        artifactory.remoteRepoCustomUpstreamMinCachePeriodRules=registry.example|Npm|600
                        """);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void cachePeriodRulesSmartUrlsAndMaskedDiffs() {
        assertThrows(IllegalArgumentException.class, () -> RemoteRepoCachePeriodValidator.assertValidValue(
                "https://registry.example/npm", 300, true, RepoType.Npm), "custom rule holds even for smart repos");
        assertThrows(IllegalArgumentException.class, () -> RemoteRepoCachePeriodValidator.assertValidValue(
                "https://other.example/m2", 10, false, RepoType.Maven));
        assertDoesNotThrow(() -> RemoteRepoCachePeriodValidator.assertValidValue("https://other.example/m2", 10, true, RepoType.Maven));
        assertDoesNotThrow(() -> RemoteRepoCachePeriodValidator.assertValidValue("https://other.example/g", 0, false, RepoType.Generic));

        assertEquals("https://host.example/artifactory/api/npm/npm-remote",
                SmartRepoUrlUtils.buildSmartRepoUrl("https://host.example/artifactory/npm-remote/", "npm"));
        assertEquals("https://host.example/other/npm-remote",
                SmartRepoUrlUtils.buildSmartRepoUrl("https://host.example/other/npm-remote", "npm"));

        RemoteRepoConfig before = new RemoteRepoConfig();
        before.setKey("r");
        before.getRepoTypeConfig().setPassword("old-secret");
        RemoteRepoConfig after = new RemoteRepoConfig();
        after.setKey("r");
        after.getRepoTypeConfig().setPassword("new-secret");
        after.setPackageTypeConfig(Map.of("flag", "on"));
        List<DiffEntry> diff = RepoConfigDiffUtil.maskedDiff(before, after);
        assertEquals(2, diff.size(), diff.toString());
        assertEquals("packageTypeConfig»flag", diff.get(0).getAttributeName());
        assertEquals("on", diff.get(0).getNewValue());
        assertEquals("***", diff.get(1).getNewValue());
    }

    @Test
    void repositoriesInBothBootstrapFilesAreRefused() throws IOException {
        ArtifactoryHome home = ArtifactoryHome.get();
        File json = home.getArtifactoryRepoConfigImportFile();
        File xml = home.getArtifactoryConfigImportFile();
        try {
            Files.writeString(json.toPath(), "{}");
            Files.writeString(xml.toPath(), "<config></config>");
            assertDoesNotThrow(RepoConfigBootstrapUtils::verifyConflictingRepoBootstrap);
            Files.writeString(xml.toPath(), "<config><localRepositories><localRepository><key>libs</key>"
                    + "<type>generic</type></localRepository></localRepositories></config>");
            assertThrows(IllegalStateException.class, RepoConfigBootstrapUtils::verifyConflictingRepoBootstrap);
        } finally {
            Files.deleteIfExists(json.toPath());
            Files.deleteIfExists(xml.toPath());
        }
    }

    @Test
    void remoteVersionFallsBackToTheOldEndpoint() throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/system/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Probe"));
            boolean old = exchange.getRequestURI().getPath().endsWith("/version");
            byte[] body = "{\"version\":\"7.1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(old ? 200 : 404, old ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(old ? body : new byte[0]);
            }
        });
        server.start();
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = ArtifactoryVersionUtil.getArtifactoryServiceVersion(client,
                     "http://localhost:" + server.getAddress().getPort(), Map.of("X-Probe", "p"))) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("{\"version\":\"7.1\"}", EntityUtils.toString(response.getEntity()));
            assertEquals(List.of("/api/system/version/service p", "/api/system/version p"), requests);
        } finally {
            server.stop(0);
        }
    }
}
