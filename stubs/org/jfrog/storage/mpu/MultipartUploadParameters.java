// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.mpu;

import lombok.Builder;
import lombok.Value;

/**
 * What the binary store needs to make the upload URL of one part: the upload, the part number, the trace id
 * and where the artifact goes (with the repository the request came in through).
 */
@Value
@Builder
public class MultipartUploadParameters {
    String uploadId;
    int partNumber;
    String traceId;
    String repoKey;
    String projectKey;
    String artifactPath;
    String username;
    String repoType;
    String packageType;
    String originRepoKey;
    String originProjectKey;
    String originRepoType;
    String originPackageType;
}
