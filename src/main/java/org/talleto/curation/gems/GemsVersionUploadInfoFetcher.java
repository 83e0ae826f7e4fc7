/*
 * Queries a remote repository's gem versions JSON endpoint through the artifact service and turns
 * the reply into a map from version to upload time. Any non-200 status, transport error or parse
 * error is logged and yields an empty map, so callers never get an exception and must treat absent
 * entries as unknown dates. The HTTP response is closed on every path.
 */
package org.talleto.curation.gems;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jfrog.ph.acl.service.PackageArtifactService;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Fetches version information from the remote Gems JSON API.
 * Returns version strings along with their createdAt timestamps.
 */
@Slf4j
public class GemsVersionUploadInfoFetcher {

    private static final String API_VERSIONS_PATH = "/api/v1/versions/";
    private static final String JSON_EXTENSION = ".json";

    /**
     * The mapper is shared across calls. Unknown JSON fields are ignored so that only mapped
     * properties matter, and the JSR-310 module allows Instant fields to be read.
     */
    private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

    private final PackageArtifactService packageArtifactService;

    public GemsVersionUploadInfoFetcher(PackageArtifactService packageArtifactService) {
        this.packageArtifactService = packageArtifactService;
    }

    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    /**
     * Fetches all versions for a gem from the JSON API and returns a map of version to createdAt timestamp.
     *
     * @param repoKey The remote repository key for Gems
     * @param baseUrl The base URL of the remote Gems repository
     * @param gemName The name of the gem
     * @return A map of version strings to their createdAt timestamps
     */
    public Map<String, Instant> fetchVersions(String repoKey, String baseUrl, String gemName) {
        // The result is never null; on any failure it is empty.
        List<GemVersionUploadInfo> versions = fetchFromRemote(repoKey, baseUrl, gemName);
        return toVersionMap(versions);
    }

    private List<GemVersionUploadInfo> fetchFromRemote(String repoKey, String baseUrl, String gemName) {
        // For example, base "B/" and gem "rack" give "B/api/v1/versions/rack.json".
        String apiUrl = buildApiUrl(baseUrl, gemName);
        CloseableHttpResponse response = null;
        try {
            HttpRequestBase request = new HttpGet(apiUrl);
            response = packageArtifactService.executeRemoteHttpRequest(repoKey, request);
            // Only status 200 is parsed. Every other code, including other 2xx codes, falls
            // through to the log line and the empty list.
            if (response.getStatusLine().getStatusCode() == 200) {
                // Parsing finishes before the return completes, which matters because the finally
                // block closes the response immediately afterwards.
                return parseVersions(response.getEntity().getContent());
            }
            log.info("Failed to fetch gem versions from {}. Status: {}", apiUrl, response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            log.warn("Failed to fetch gem version info for {} from repo {}", gemName, repoKey, e);
        } finally {
            closeResponse(response);
        }
        return Collections.emptyList();
    }

    private Map<String, Instant> toVersionMap(List<GemVersionUploadInfo> versions) {
        // An empty input yields the immutable empty map instead of allocating a new one.
        if (versions.isEmpty()) {
            return Collections.emptyMap();
        }
        // Insertion order keeps versions in the order the API listed them.
        Map<String, Instant> versionMap = new LinkedHashMap<>();
        for (GemVersionUploadInfo info : versions) {
            String version = info.getVersionForIndexFile();
            Instant createdAt = info.getCreatedAt();
            if (log.isDebugEnabled()) {
                log.debug("Upload time for version {} is {}", version, createdAt);
            }
            // Entries without a version or a date are skipped, so the controller sees null for
            // them.
            if (version != null && !version.isBlank() && createdAt != null) {
                // Duplicate versions keep the later instant. For example, 10:00 and 12:00 for the
                // same version give 12:00.
                versionMap.merge(version, createdAt, (existing, incoming) ->
                        existing.isAfter(incoming) ? existing : incoming);
            }
        }
        return versionMap;
    }

    private String buildApiUrl(String baseUrl, String gemName) {
        // Only one trailing slash is removed before the API path is appended.
        String normalizedBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return normalizedBaseUrl + API_VERSIONS_PATH + gemName + JSON_EXTENSION;
    }

    private List<GemVersionUploadInfo> parseVersions(java.io.InputStream content) throws IOException {
        // The body must be a top-level JSON array; the diamond infers the element type from the
        // return type.
        return OBJECT_MAPPER.readValue(content, new TypeReference<>() {});
    }

    private void closeResponse(CloseableHttpResponse response) {
        if (response != null) {
            try {
                response.close();
            } catch (Exception e) {
                // Close failures are only logged, so they never replace the result already
                // produced or the empty fallback.
                log.warn("Failed to close HTTP response: {}", e.getMessage());
                log.debug("", e);
            }
        }
    }
}
