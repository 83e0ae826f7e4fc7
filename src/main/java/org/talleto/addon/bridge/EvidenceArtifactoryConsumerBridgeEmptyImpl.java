/*
 * Stands in for the evidence consumer bridge when that feature is not present. Every bridge method
 * throws the same shared UnsupportedOperationException, so the version, database type, next id,
 * system config and JDBC helper are never available through this bean.
 */
package org.talleto.addon.bridge;

import com.jfrog.bh.acl.consumer.bridge.EvidenceArtifactoryConsumerBridge;
import com.jfrog.bh.acl.consumer.model.BundleArtifactoryVersion;
import com.jfrog.sysconf.SysConfig;

import lombok.NonNull;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.stereotype.Component;

@Component
public class EvidenceArtifactoryConsumerBridgeEmptyImpl implements EvidenceArtifactoryConsumerBridge {
	/**
	 * Created once when the class loads and rethrown by every method, so every call shows the same
	 * instance, message and stack trace.
	 */
	private static final UnsupportedOperationException UNSUPPORTED_OPERATION =
			new UnsupportedOperationException("Evidence service is available in Artifactory Pro");

	@Override
	public @NonNull
	BundleArtifactoryVersion getRunningVersion() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public @NonNull
	DbType getDatabaseType() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public long getNextDatabaseId() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public @NonNull
	SysConfig getSysConfig() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public @NonNull
	JdbcHelper getJdbcHelper() {
		throw UNSUPPORTED_OPERATION;
	}
}
