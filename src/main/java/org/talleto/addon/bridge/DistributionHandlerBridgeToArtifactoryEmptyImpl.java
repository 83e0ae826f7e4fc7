/*
 * Stands in for the distribution bridge when the add-on is not available. Spring registers it as a
 * component, and every bridge method throws one shared UnsupportedOperationException, covering
 * database and configuration access, target-bundle retention, scheduling and neighbour
 * propagation. It keeps no state, and call order doesn't matter because no method returns
 * normally.
 */
package org.talleto.addon.bridge;

import com.jfrog.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jfrog.distribution.handler.acl.exception.TargetBundleActionsException;
import com.jfrog.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jfrog.distribution.handler.acl.model.ArtifactoryDetails;
import com.jfrog.sysconf.SysConfig;

import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DistributionHandlerBridgeToArtifactoryEmptyImpl implements DistributionHandlerBridgeToArtifactory {
    /**
     * Created once when the class initializes and rethrown by every method, so each caller gets
     * the same instance, with its message and stack trace fixed at initialization rather than at
     * the failing call site.
     */
    private static final UnsupportedOperationException UNSUPPORTED_OPERATION = new UnsupportedOperationException("Distribution Handler add-on is available in Artifactory Pro");

    @Override
    @NonNull
    public ArtifactoryDetails getArtifactoryDetails() {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    @NonNull
    public DbType getDatabaseType() {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    @NonNull
    public SysConfig getSysConfig() {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    @NonNull
    public JdbcHelper getJdbcHelper() {
        throw UNSUPPORTED_OPERATION;
    }

    @NonNull
    @Override
    public AccessClient getAccessClient() {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    public long getNextDatabaseId() {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    public void deleteTargetBundle(@NonNull String bundleName, @NonNull String bundleVersion) {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    public boolean isTargetBundleMarkedAsKeep(@NonNull String bundleName, @NonNull String bundleVersion) {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    public boolean markTargetBundleKeep(@NonNull String bundleName, @NonNull String bundleVersion, boolean keep) {
        throw UNSUPPORTED_OPERATION;
    }

    @NonNull
    @Override
    public String scheduleRetentionCleanup(@NonNull String cronExpression) throws TargetBundleRetentionException {
        throw UNSUPPORTED_OPERATION;
    }

    @NonNull
    @Override
    public String scheduleTargetBundleActionsCleanup(@NonNull String cronExpression) throws TargetBundleActionsException {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    public void cancelScheduledRetentionCleanup(@NonNull String taskToken) throws TargetBundleRetentionException {
        throw UNSUPPORTED_OPERATION;
    }

    @NonNull
    @Override
    public Map<String, String> propagateToNeighbours(@NonNull String data) {
        throw UNSUPPORTED_OPERATION;
    }

    @Override
    public boolean isGrantedByAccessToken(@NonNull PermissionScope scope) {
        throw UNSUPPORTED_OPERATION;
    }
}
