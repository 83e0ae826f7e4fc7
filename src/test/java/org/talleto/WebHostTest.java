/*
 * Starts the program once for the whole class with metrics and HTTP server metrics switched on,
 * then sends real HTTP requests to its port. A customizer bean adds a test resource and a JSON
 * parse error mapper to the program's Jersey config. The tests check that resources are served
 * only under the context path and see the running context, that a malformed JSON body reaches the
 * test mapper as a 422, that a version exception is answered as a JSON 405 by a mapper of the
 * program, and that requests are timed in the meter registry. All tests share the static program,
 * which the AfterAll hook closes.
 */
package org.talleto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.glassfish.jersey.server.ResourceConfig;
import org.jfrog.common.JsonParsingException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.talleto.repo.service.validation.ArtifactoryVersionException;
import org.talleto.spring.customizers.ResourceConfigCustomizer;
import org.talleto.test.TestProgram;
import org.talleto.webapp.servlet.RequestUtils;

/**
 * The program served by its embedded web server: Jersey under the context path, with the code's
 * providers and the customizer beans' changes (here a test resource added by a test customizer).
 */
class WebHostTest {
    /**
     * One client is shared by all requests of all tests.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @TempDir
    static File homeDir;
    private static TestProgram program;

    @BeforeAll
    static void start() {
        // The callback writes the properties into the etc directory before startup; the timer test
        // depends on both flags.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.metrics.enabled=true\nartifactory.metrics.http-server.enabled=true\n"));
    }

    @AfterAll
    static void stop() {
        // If start threw, program is still null here, and closing it would throw a
        // NullPointerException.
        if (program != null) {
            program.close();
        }
    }

    @Test
    void servesTheApiUnderTheContextPathWithTheRunningContext() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(url("/artifactory/api/webhost-test/server-id")));
        assertEquals(200, response.statusCode());
        // The body equals the context's server id, which shows the resource reached the running
        // context through the injected servlet context.
        assertEquals(program.context().getServerId(), response.body());
        // The same resource path without the context path prefix is not served.
        assertEquals(404, send(HttpRequest.newBuilder(url("/api/webhost-test/server-id"))).statusCode());
    }

    @Test
    void malformedJsonBodyBecomesJsonParsingException() throws Exception {
        HttpResponse<String> good = send(post("{\"a\":1,\"b\":2}"));
        assertEquals(200, good.statusCode());
        assertEquals("a,b", good.body());
        // The missing colon makes parsing fail before the resource runs; the test mapper answers
        // with 422 and the simple class name of the exception's cause.
        HttpResponse<String> bad = send(post("{\"a\" 1}"));
        assertEquals(422, bad.statusCode());
        assertTrue(bad.body().contains("JsonParseException"), bad.body());
    }

    @Test
    void exceptionMapperBeanAnswersWithJsonError() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(url("/artifactory/api/webhost-test/versions")));
        // The test does not register a mapper for this exception, so the JSON error body and 405
        // come from the program's own mapper.
        assertEquals(405, response.statusCode());
        assertEquals("{\"errors\":[{\"status\":405,\"message\":\"versions differ\"}]}", response.body());
    }

    @Test
    void jerseyRequestsAreTimed() throws Exception {
        send(HttpRequest.newBuilder(url("/artifactory/api/webhost-test/server-id")));
        MeterRegistry registry = program.bean(MeterRegistry.class);
        // The timer may be recorded after the response has been sent, so the registry is polled
        // every 50 ms for up to five seconds.
        long deadline = System.currentTimeMillis() + 5_000;
        Timer timer = null;
        while (timer == null && System.currentTimeMillis() < deadline) {
            // The uri tag carries the full request path, context path included.
            timer = registry.find("http.server.requests").tag("uri", "/artifactory/api/webhost-test/server-id").timer();
            Thread.sleep(50);
        }
        assertNotNull(timer);
        assertTrue(timer.count() >= 1);
    }

    private static HttpRequest.Builder post(String json) {
        return HttpRequest.newBuilder(url("/artifactory/api/webhost-test/keys"))
                .header("Content-Type", MediaType.APPLICATION_JSON)
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    private static URI url(String path) {
        return URI.create("http://localhost:" + program.port() + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Component
    static class TestResources implements ResourceConfigCustomizer {
        @Override
        public void customize(ResourceConfig config) {
            // Both classes go into the program's own ResourceConfig, so they are served next to
            // the program's resources and providers.
            config.register(TestResource.class);
            config.register(JsonParsingExceptionMapper.class);
        }
    }

    @Path("webhost-test")
    public static class TestResource {
        /**
         * Jersey injects the servlet context, which the server-id handler uses to look up the
         * program's context.
         */
        @Context
        ServletContext servletContext;

        @GET
        @Path("server-id")
        @Produces(MediaType.TEXT_PLAIN)
        public String serverId() {
            return RequestUtils.getArtifactoryContext(servletContext).getServerId();
        }

        @POST
        @Path("keys")
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.TEXT_PLAIN)
        public String keys(Map<String, Object> body) {
            return String.join(",", body.keySet());
        }

        @GET
        @Path("versions")
        public String versions() {
            throw new ArtifactoryVersionException("versions differ");
        }
    }

    public static class JsonParsingExceptionMapper implements ExceptionMapper<JsonParsingException> {
        @Override
        public Response toResponse(JsonParsingException exception) {
            // The class name of the cause identifies the underlying parser error, for example
            // JsonParseException for a body with a missing colon.
            return Response.status(422).entity(exception.getCause().getClass().getSimpleName()).build();
        }
    }
}
