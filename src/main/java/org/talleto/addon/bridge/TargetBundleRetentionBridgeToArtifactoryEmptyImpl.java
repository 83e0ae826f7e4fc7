/*
 * Stands in for the target bundle retention bridge when that add-on is absent. Every bridge method
 * throws one shared UnsupportedOperationException. This holds for the getters, the delete and
 * keep-flag operations, cleanup scheduling and neighbour propagation, so no call returns a value
 * or changes state.
 */
package org.talleto.addon.bridge;

import com.jfrog.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jfrog.retention.acl.exception.TargetBundleRetentionException;
import com.jfrog.retention.acl.model.ArtifactoryDetails;
import com.jfrog.sysconf.SysConfig;

import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClient;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Component;

/**
 * Empty implementation of the TargetBundleRetention addon to Artifactory bridge, used where the
 * TargetBundleRetention addon is not available.
 */
@Slf4j
@Component
public class TargetBundleRetentionBridgeToArtifactoryEmptyImpl implements TargetBundleRetentionBridgeToArtifactory {
	/**
	 * A single instance built at class load is rethrown by every method, so each failure carries
	 * the same message and stack trace.
	 */
	private static final UnsupportedOperationException UNSUPPORTED_OPERATION =
			new UnsupportedOperationException("Target Bundle Retention add-on is available in Artifactory Pro");

	@NonNull
	@Override
	public ArtifactoryDetails getArtifactoryDetails() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public DbType getDatabaseType() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public SysConfig getSysConfig() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public JdbcHelper getJdbcHelper() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public AccessClient getAccessClient() {
		throw UNSUPPORTED_OPERATION;
	}

	/**
	 * The void and boolean methods also throw instead of doing nothing or returning false, so a
	 * caller cannot read a silent default as a real answer.
	 */
	@Override
	public void deleteTargetBundle(@NonNull String bundleName, @NonNull String bundleVersion) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean isTargetBundleMarkedAsKeep(@NonNull String bundleName, @NonNull String bundleVersion) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean markTargetBundleKeep(@NonNull String bundleName, @NonNull String bundleVersion,
	                                    boolean keep) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public String scheduleRetentionCleanup(@NonNull String cronExpression) throws TargetBundleRetentionException {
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
}
