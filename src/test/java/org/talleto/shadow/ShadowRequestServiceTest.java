/*
 * Replays requests through the shadow request service against a localhost server whose replies
 * depend on the path's last segment and on the request headers, and checks the result type of each
 * replay. Each call describes an original request and its response; the service sends the request
 * again and compares. At the end the shadow metrics for npm are collected and the count per result
 * label is checked against the replays above.
 */
package org.talleto.shadow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.metrics.framework.providers.ShadowMetricProvider;
import org.talleto.test.TestProgram;

/**
 * Requests replayed against their /api/shadow counterpart on a server on localhost, compared with
 * the original response and counted in the shadow metrics.
 */
class ShadowRequestServiceTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer upstream;

    @BeforeAll
    static void start() throws IOException {
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/artifactory/api/shadow/npm/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The checksum is abc only when the replay sends packageHandlerEnabled=true and the
            // path does not end in /other; otherwise def, which differs from the original's abc.
            boolean handlerHeader = "true".equals(exchange.getRequestHeaders().getFirst("packageHandlerEnabled"));
            exchange.getResponseHeaders().add("X-Checksum", path.endsWith("/other") || !handlerHeader ? "def" : "abc");
            // Echoes the X-Trace request header, so a replay matches only if the original response
            // has the same trace value.
            exchange.getResponseHeaders().add("X-Trace", exchange.getRequestHeaders().getFirst("X-Trace"));
            if (path.endsWith("/moved")) {
                exchange.getResponseHeaders().add("Location", "http://cdn.example.org/pkg.tgz?sig=2");
            }
            int status = path.endsWith("/missing") ? 404 : path.endsWith("/todo") ? 501 : path.endsWith("/moved") ? 302 : 200;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        upstream.start();
        program = TestProgram.start(homeDir);
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    /**
     * Builds the original request with X-Trace t-1 and the original response from originalHeaders
     * plus a fixed Date header, then runs the replay.
     */
    static ShadowResponseType replay(int port, String path, int originalStatus, Map<String, String> originalHeaders) {
        MultivaluedMap<String, String> requestHeaders = new MultivaluedHashMap<>();
        requestHeaders.add("X-Trace", "t-1");
        MultivaluedMap<String, Object> responseHeaders = new MultivaluedHashMap<>();
        originalHeaders.forEach(responseHeaders::add);
        responseHeaders.add("Date", "Thu, 01 Jan 2026 00:00:00 GMT");
        return program.bean(ShadowRequestService.class).executeShadow(
                ShadowRequestContext.of("remote", "trace-1", "http://localhost:" + port + "/artifactory/api/npm/" + path,
                        "npm", "GET", requestHeaders),
                ShadowResponseContext.of(originalStatus, responseHeaders));
    }

    @Test
    void replayedRequestsAreComparedAndCounted() throws IOException {
        int port = upstream.getAddress().getPort();
        // Header names match regardless of case: x-checksum in the original meets X-Checksum from
        // the server.
        Map<String, String> same = Map.of("x-checksum", "abc", "X-Trace", "t-1");
        assertEquals(ShadowResponseType.SUCCEEDED, replay(port, "npm-remote/pkg", 200, same));
        assertEquals(ShadowResponseType.FAILED, replay(port, "npm-remote/other", 200, same));
        // Without X-Trace in the original response, the echoed trace header is an extra difference
        // and the replay fails.
        assertEquals(ShadowResponseType.FAILED, replay(port, "npm-remote/pkg", 200, Map.of("X-Checksum", "abc")));
        // Same headers but 404 against 200 is a status difference.
        assertEquals(ShadowResponseType.FAILED, replay(port, "npm-remote/missing", 200, same));
        assertEquals(ShadowResponseType.NOT_IMPLEMENTED, replay(port, "npm-remote/todo", 200, same));
        // The 302 still matches although the Location query differs, sig=1 against sig=2.
        assertEquals(ShadowResponseType.SUCCEEDED, replay(port, "npm-remote/moved", 302,
                Map.of("X-Checksum", "abc", "X-Trace", "t-1", "Location", "http://cdn.example.org/pkg.tgz?sig=1")));
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the replay ends in
        // an error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(ShadowResponseType.FAILED, replay(closedPort, "npm-remote/pkg", 200, same));
        // A URL without the artifactory prefix, null request headers and a null original response
        // give FAILED rather than an exception.
        assertEquals(ShadowResponseType.FAILED, program.bean(ShadowRequestService.class).executeShadow(
                ShadowRequestContext.of("remote", "t", "http://localhost:" + port + "/api/npm/x", "npm", "GET", null), null));

        Map<Object, Number> counts = program.bean(ShadowMetricProvider.class).collect().stream()
                .filter(metric -> "npm".equals(metric.getLabels().get("packageType")))
                .collect(Collectors.toMap(metric -> metric.getLabels().get("result"), metric -> metric.getValue()));
        // Six replays are counted: match for pkg and moved, headers-diff for other and for the
        // missing X-Trace, status-diff for missing, error for the closed port; toMap would throw
        // on a repeated label.
        assertEquals(Map.of("match", 2L, "headers-diff", 2L, "status-diff", 1L, "error", 1L), counts);
    }
}
