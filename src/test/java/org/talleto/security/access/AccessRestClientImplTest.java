/*
 * Starts a local HTTP server on a free port that answers two paths under /access/api, writes its
 * URL into system.yaml as the router URL, and then starts the program against it. The tests then
 * read beans from that one running program. They check what the REST client sends and how it
 * reports failures, what the program registered with the router, and which tenant it reports. The
 * program and router are static, created once in start and closed in stop, so every test sees the
 * same running instances.
 */
package org.talleto.security.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.security.access.AccessRestRequest;
import org.talleto.tenant.ArtifactoryDefaultTenantContextProvider;
import org.talleto.test.TestProgram;
import org.jfrog.access.router.registration.RoutePath;
import org.jfrog.access.router.registration.RouterRegistrationData;
import org.jfrog.access.server.AccessServer;

/**
 * What the started program tells the sign-in server and its router: the POST proxy to the sign-in
 * server's REST interface (behind the router URL), the router registration and the tenant.
 */
class AccessRestClientImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer router;

    /**
     * POST body for the groups handler, which echoes the JSON it receives, so the two components
     * come back as keys of the "created" map.
     */
    record CreateGroup(String name, String description) implements AccessRestRequest {
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the operating system pick a free port, which is read back through
        // getAddress().getPort() when system.yaml is written.
        router = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        router.createContext("/access/api/v2/groups", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Whitespace is stripped first so an empty name is caught in compact or spaced JSON
            // alike: {"name" : ""} becomes {"name":""}.
            boolean bad = body.replaceAll("\\s", "").contains("\"name\":\"\"");
            // A failure answers in the errors array form, whose message the client must surface. A
            // success echoes the body and the Authorization header, so the test can see exactly
            // what the client sent.
            String answer = bad ? "{\"errors\":[{\"code\":\"BAD_REQUEST\",\"message\":\"name is empty\"}]}"
                    : "{\"created\":" + body + ",\"by\":\"" + exchange.getRequestHeaders().getFirst("Authorization") + "\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count, which can differ from the character count
            // of the string.
            exchange.sendResponseHeaders(bad ? 400 : 201, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Always answers 503 with a body that has no errors array, so the client's message can
        // only carry the raw body.
        router.createContext("/access/api/v1/busy", exchange -> {
            byte[] bytes = "{\"status\":503}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        router.start();
        // The callback gets the configuration directory before the program starts; a write failure
        // is rethrown unchecked so the start fails.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "system.yaml").toPath(),
                        "router:\n  url: http://localhost:" + router.getAddress().getPort() + "\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
        router.stop(0);
    }

    @Test
    void postIsProxiedToTheSignInServerBehindTheRouter() {
        AccessRestClient client = program.bean(AccessRestClient.class);
        // The path is given without the /access prefix, yet the handler lives at
        // /access/api/v2/groups, so the client puts the prefix between the router URL and this
        // path.
        Map<?, ?> answer = client.executePostRequest(new CreateGroup("readers", "read only"), "/api/v2/groups",
                "Bearer t0k", Map.class);
        assertEquals(Map.of("name", "readers", "description", "read only"), answer.get("created"));
        assertEquals("Bearer t0k", answer.get("by"));
        // An empty name makes the handler answer 400, and the client turns that into an
        // IllegalArgumentException carrying the first error's message.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> client.executePostRequest(
                new CreateGroup("", null), "/api/v2/groups", "Bearer t0k", Map.class));
        assertEquals("Failed to proxy POST request to Access. Reason: name is empty", refused.getMessage());
        // With no errors array in the 503 body, the whole body text ends up after "Reason: ".
        assertEquals("Failed to proxy POST request to Access. Reason: {\"status\":503}", assertThrows(
                IllegalArgumentException.class, () -> client.executePostRequest(new CreateGroup("x", null),
                        "/api/v1/busy", "Bearer t0k", Map.class)).getMessage());
    }

    @Test
    void nodeIsRegisteredWithTheRouterAtStart() {
        // The cast holds because the access client of this program is the embedded server itself.
        AccessServer server = (AccessServer) program.bean(AccessService.class).getAccessClient();
        RouterRegistrationData registration = server.routerRegistration().orElseThrow();
        assertEquals(server.getServiceId(), registration.getServiceId());
        assertEquals(org.talleto.common.home.ArtifactoryHome.get().getServerId(), registration.getNodeId());
        // Exactly one local endpoint is expected, and it must be on the program's own HTTP port.
        assertEquals(1, registration.getLocalEndpoints().size());
        assertEquals(program.port(), registration.getLocalEndpoints().getFirst().getPort());
        List<RoutePath> routes = registration.getLocalEndpoints().getFirst().getRoutePaths();
        assertTrue(routes.contains(new RoutePath("/artifactory/(.*)")));
        // A RoutePath with two values rewrites the match: /lifecycle/api/v2/keys/x is sent on as
        // /artifactory/api/v2/keys/x through the captured $1.
        assertTrue(routes.contains(new RoutePath("/lifecycle/api/v2/keys/(.*)", "/artifactory/api/v2/keys/$1")));
        assertEquals("/artifactory/api/v1/system/readiness", registration.getHealthCheck().getPath());
    }

    @Test
    void singleTenantServerHasTheDefaultTenant() {
        // Built directly around the running AccessService rather than taken as a bean; a server
        // without tenants must report the single-tenant id.
        ArtifactoryDefaultTenantContextProvider tenants =
                new ArtifactoryDefaultTenantContextProvider(program.bean(AccessService.class));
        assertEquals("single-tenant", tenants.getTenantId());
    }
}
