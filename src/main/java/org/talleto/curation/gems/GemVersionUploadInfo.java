package org.talleto.curation.gems;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Data;

/**
 * One entry of the versions list of a gem, as the remote gem server's versions API returns it
 * ({@code /api/v1/versions/<gem>.json}): the version number, its platform and its upload time.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GemVersionUploadInfo {

    /**
     * The platform of gems that are plain Ruby.
     */
    static final String RUBY_PLATFORM = "ruby";

    @JsonProperty("number")
    private String number;

    @JsonProperty("platform")
    private String platform;

    @JsonProperty("created_at")
    private Instant createdAt;

    /**
     * @return the version as the compact index file names it: the number, followed by
     *         "-&lt;platform&gt;" for a platform other than plain Ruby (for example "1.2.0-x86_64-linux")
     */
    @JsonIgnore
    public String getVersionForIndexFile() {
        if (number == null || platform == null || platform.isBlank() || RUBY_PLATFORM.equals(platform)) {
            return number;
        }
        return number + "-" + platform;
    }
}
