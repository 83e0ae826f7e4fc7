// Stand-in for the outside target-bundle-retention add-on library: the members this program calls.
package com.jfrog.retention.acl.bridge;

import java.util.Map;

import lombok.NonNull;

import com.jfrog.retention.acl.exception.TargetBundleRetentionException;
import com.jfrog.retention.acl.model.ArtifactoryDetails;
import com.jfrog.sysconf.SysConfig;
import org.jfrog.access.client.AccessClient;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * What the target bundle retention add-on needs from the server it runs in.
 */
public interface TargetBundleRetentionBridgeToArtifactory {

    ArtifactoryDetails getArtifactoryDetails();

    DbType getDatabaseType();

    SysConfig getSysConfig();

    JdbcHelper getJdbcHelper();

    AccessClient getAccessClient();

    void deleteTargetBundle(@NonNull String bundleName, @NonNull String bundleVersion);

    boolean isTargetBundleMarkedAsKeep(@NonNull String bundleName, @NonNull String bundleVersion);

    boolean markTargetBundleKeep(@NonNull String bundleName, @NonNull String bundleVersion, boolean keep);

    String scheduleRetentionCleanup(@NonNull String cronExpression) throws TargetBundleRetentionException;

    void cancelScheduledRetentionCleanup(@NonNull String taskToken) throws TargetBundleRetentionException;

    Map<String, String> propagateToNeighbours(@NonNull String data);
}
