package org.talleto.throttling.lh.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Each constant's activityName is matched against the third dot-separated segment of
 * artifactory.lh.<activityName>.<category>.<property> keys. Keys are split on dots, so a name
 * containing a dot could never match. The match is case-sensitive and uses the camel-case form,
 * not the constant name.
 */
@Getter
@AllArgsConstructor
public enum LoadHealerActivity {

    /**
     * Example placeholder activity.
     * <p>
     * Serves as a sample implementation or template for new activities.
     */
    EXAMPLE("example"),

    /**
     * A test activity used for development, testing, and validation purposes.
     */
    TEST("test"),

    XRAY_BLOCK_UNSCANNED("xrayBlockUnscanned"),

    XRAY_DOWNLOAD_BLOCKED("xrayDownloadBlocked"),

    QRL_LOW_PRIORITY_REQUESTS("qrlLowPriorityRequests"),

    CURATION_CACHED_PACKAGE_STATUS("curationCachedPackageStatus"),

    PARALLEL_UPLOAD_PRE_REPO_KEY("parallelUploadPreRepoKey"),

    PARALLEL_DOWNLOAD_UPLOAD_PER_PACKAGE_TYPE("parallelDownloadUploadPerPackageType"),

    LIMIT_ACTIVITY("limitActivity"),

    LIMIT_MODULE("limitModule"),

    LIMIT_END_POINT("limitEndPoint"),

    LIMIT_USER("limitUser");

    /**
     * Unique identifying name for the activity.
     * <p>
     * Used as the key when retrieving dynamic configuration from application.yaml:
     * <pre>{@code artifactory.lh.<activityName>.<setting>=<value>}</pre>
     * <p>
     * Example YAML configuration:
     * <pre>
     * artifactory:
     *   lh:
     *     xrayBlockUnscanned:
     *       threshold:
     *         min: 250
     *         max: 400
     *         healthyTimeout: 43200000
     * </pre>
     * Example system property:
     * <pre>{@code -Dartifactory.lh.xrayBlockUnscanned.threshold.min=250}</pre>
     */

    private final String activityName;
}
