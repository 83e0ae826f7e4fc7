// Stand-in for the outside distribution-handler add-on library: the members this program calls.
package com.jfrog.distribution.handler.acl.bridge;

import java.util.Map;

import lombok.NonNull;

import com.jfrog.distribution.handler.acl.exception.TargetBundleActionsException;
import com.jfrog.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jfrog.distribution.handler.acl.model.ArtifactoryDetails;
import com.jfrog.sysconf.SysConfig;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * What the distribution handler add-on needs from the server it runs in.
 */
public interface DistributionHandlerBridgeToArtifactory {

    @NonNull
    ArtifactoryDetails getArtifactoryDetails();

    @NonNull
    DbType getDatabaseType();

    @NonNull
    SysConfig getSysConfig();

    @NonNull
    JdbcHelper getJdbcHelper();

    AccessClient getAccessClient();

    long getNextDatabaseId();

    void deleteTargetBundle(@NonNull String bundleName, @NonNull String bundleVersion);

    boolean isTargetBundleMarkedAsKeep(@NonNull String bundleName, @NonNull String bundleVersion);

    boolean markTargetBundleKeep(@NonNull String bundleName, @NonNull String bundleVersion, boolean keep);

    String scheduleRetentionCleanup(@NonNull String cronExpression) throws TargetBundleRetentionException;

    String scheduleTargetBundleActionsCleanup(@NonNull String cronExpression) throws TargetBundleActionsException;

    void cancelScheduledRetentionCleanup(@NonNull String taskToken) throws TargetBundleRetentionException;

    Map<String, String> propagateToNeighbours(@NonNull String data);

    boolean isGrantedByAccessToken(@NonNull PermissionScope scope);
}
