/*
 * Tests the build request wrapper against a fake servlet request. The program starts with a
 * properties file that caps the build manifest at 20 bytes. upload builds a dynamic proxy over
 * HttpServletRequest that serves a fixed path, an in-memory body, echoed headers and the body
 * length. The test checks the repository path derived from the path info, a body that can be read
 * more than once, content replacement, content length, header values and the size cap.
 */
package org.talleto.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.exception.http.BadRequestException;
import org.talleto.test.TestProgram;

class BuildArtifactoryRequestImplTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The callback writes the properties file into the config directory before the program
        // starts.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.buildInfoManifestFileSizeLimitBytes=20\n");
            } catch (IOException e) {
                // A failed write is rethrown unchecked, so the setup fails.
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * An upload of the body to /artifactory-build-info/app/1.json with a client checksum header.
     */
    static HttpServletRequest upload(String body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // Minimal blocking stream over the in-memory bytes. It is finished once nothing is left,
        // and read listeners are ignored.
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        // Only five methods are answered and every other method returns null. An unanswered method
        // with a primitive return type would throw when called through the proxy.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getServletPath" -> "";
                    case "getPathInfo" -> "/artifactory-build-info/app/1.json";
                    case "getInputStream" -> stream;
                    // Echoes client- plus the header name, so the test can tell passed-through
                    // client values from values the wrapper replaces.
                    case "getHeaders" -> Collections.enumeration(List.of("client-" + args[0]));
                    // The character count equals the byte count only for ASCII bodies, which is
                    // all the test sends.
                    case "getContentLengthLong" -> (long) body.length();
                    default -> null;
                });
    }

    @Test
    void buildInfoBodyIsBufferedReplaceableAndLimitedInSize() throws IOException {
        BuildArtifactoryRequestImpl request = new BuildArtifactoryRequestImpl(upload("{\"name\":\"app\"}"));
        // The first segment of the path info becomes the repository key, and the rest becomes the
        // path.
        assertEquals("artifactory-build-info:app/1.json", request.getRepoPath().toString());
        assertEquals("{\"name\":\"app\"}", new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The second read returns the same text, so the body is expected to be buffered rather
        // than consumed.
        assertEquals("{\"name\":\"app\"}", new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        request.replaceContent("{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{}", new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // After replacement the length follows the new content, which is 2 bytes.
        assertEquals(2, request.getContentLength());
        // The client's SHA-1 header is not passed through and NO_ORIG is expected in its place.
        assertEquals(List.of("NO_ORIG"), Collections.list(request.getHeaderValues("X-Checksum-Sha1")));
        assertEquals(List.of("client-X-Other"), Collections.list(request.getHeaderValues("X-Other")));

        // Exactly 20 bytes is accepted and 21 throws, so the cap includes the limit itself.
        new BuildArtifactoryRequestImpl(upload("x".repeat(20)));
        assertThrows(BadRequestException.class, () -> new BuildArtifactoryRequestImpl(upload("x".repeat(21))));
    }
}
