/*
 * Holds the release fields read from a GitHub release JSON response; Lombok generates accessors,
 * equals, hashCode, toString and both constructors. Jackson maps snake_case JSON names such as
 * tag_name onto the camelCase fields and ignores any other properties in the response.
 */
package org.talleto.repo.vcs.git.release;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GithubLatestRelease {
    /**
     * url : https://api.github.com/repos/octocat/Hello-World/releases/1
     * assets_url : https://api.github.com/repos/octocat/Hello-World/releases/1/assets
     * tarball_url : https://api.github.com/repos/octocat/Hello-World/tarball/v0.1
     * zipball_url : https://api.github.com/repos/octocat/Hello-World/zipball/v0.1
     * id : 1
     * node_id : MDc6UmVsZWFzZTE=
     * tag_name : v0.1
     * name : v0.1
     * prerelease : false
     */
    private String url;
    private String assetsUrl;
    private String tarballUrl;
    private String zipballUrl;
    /**
     * Being primitive, id and prerelease default to 0 and false when the JSON omits them.
     */
    private int id;
    private String nodeId;
    private String tagName;
    private String name;
    private boolean prerelease;
}
