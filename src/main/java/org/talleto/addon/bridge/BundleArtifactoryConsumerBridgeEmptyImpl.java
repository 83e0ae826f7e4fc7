package org.talleto.addon.bridge;

import com.jfrog.apptrust.client.ApptrustClient;
import com.jfrog.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jfrog.bh.acl.consumer.model.BundleArtifactoryVersion;
import com.jfrog.bh.acl.consumer.model.BundleFileInfo;
import com.jfrog.bh.acl.consumer.model.BundleRepoConfig;
import com.jfrog.bh.acl.consumer.model.BundleSourceItem;
import com.jfrog.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jfrog.bh.acl.consumer.model.callhome.BundleReport;
import com.jfrog.bh.acl.consumer.model.metadata.BundlePackageMetadata;
import com.jfrog.bh.acl.error.base.BundleException;
import com.jfrog.bh.acl.producer.model.BundleInputBuild;
import com.jfrog.platformfederation.client.PlatformFederationClient;
import com.jfrog.sysconf.SysConfig;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.common.concurrency.ConflictGuard;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.jfevent.event.NotificationEvent;
import org.jfrog.jfevent.model.payload.NotificationPayload;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.xray.client.XrayClient;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean through component scanning, and it implements the whole bridge
 * interface, so it can be injected wherever that interface is required.
 */
@Component
public class BundleArtifactoryConsumerBridgeEmptyImpl implements BundleArtifactoryConsumerBridge {

	/**
	 * Created once when the class loads and rethrown as the same instance by every unsupported
	 * method; Java fills in the stack trace at construction, so traces point at the static
	 * initializer rather than at the method that threw.
	 */
	private static final UnsupportedOperationException UNSUPPORTED_OPERATION =
			new UnsupportedOperationException("The 'Bundles' add-on is available in Artifactory Pro");

	@NonNull
	@Override
	public String getServiceId() {
		// The exception is unchecked, so the same throw works here and in methods that declare
		// BundleException or nothing at all, without changing any signature.
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	@NonNull
	public BundleArtifactoryVersion getRunningVersion() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public SysConfig getSysConfig() {
		// Unlike its neighbours, this returns a real object: a SysConfig built with only the
		// builder's defaults, so code that reads configuration gets an answer instead of an
		// exception.
		return new SysConfig.Builder().build();
	}

	@NonNull
	@Override
	public String getRouterUrl() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public JdbcHelper getJdbcHelper() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public DbType getDatabaseType() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public long getNextDatabaseId() {
		// The return type is a primitive long with no sentinel value, so failure is signalled only
		// by the exception.
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public AccessClient getAccessClient() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public BundleRepoConfig getRepositoryConfig(@NonNull String repoKey) {
		// Lombok's @NonNull on a parameter inserts a null check at the top of the method, so
		// getRepositoryConfig(null) fails with NullPointerException before this throw is reached;
		// the same ordering holds for every method here with @NonNull parameters.
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean repositoryExists(@NonNull String repoKey) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void createRepositories(@NonNull Map<String, String> repositoryNameToTypeMap) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean repositoryPathExists(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean hasPermission(@NonNull PermissionScopeResourceType type, @NonNull String permission,
								 @NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void createBundleRepository(@NonNull String repoKey) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Set<BundleSourceItem> collectBundleSourceItemsByAql(@NonNull String aql) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Set<BundleSourceItem> collectBundleSourceItemsByFiles(@NonNull Set<String> files) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Set<BundleSourceItem> collectBundleSourceItemsByPackage(@NonNull String packageName,
																   @NonNull String packageVersion,
																   @NonNull String packageType,
																   @NonNull String repository) {
		throw UNSUPPORTED_OPERATION;
	}

	@Deprecated
	@Override
	public void copyFile(@NonNull String repoPathFrom, @NonNull String repoPathTo) {
		// Delegates to the three-argument overload with conditionalInsert false, so this
		// deprecated form also ends in the unsupported-operation exception, after that overload's
		// own null checks.
		copyFile(repoPathFrom, repoPathTo, false);
	}

	@Override
	public void copyFile(@NonNull String repoPathFrom, @NonNull String repoPathTo, boolean conditionalInsert) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public InputStream readFile(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void storeFile(@NonNull String repoPath, byte @NonNull [] payload) throws BundleException {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void deleteFile(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void deleteFiles(@NonNull Set<String> reposPaths, boolean pruneEmptyFolders) throws BundleException {
		// Neither deleteFiles overload delegates to the other; each throws on its own, so changing
		// one leaves the other's behaviour untouched.
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void deleteFiles(@NonNull Set<String> reposPaths) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public BundleFileInfo getFileInfo(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public List<BundleFileInfo> getChildFileInfos(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public long getFilesCount(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Map<String, Collection<String>> getProperties(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void addProperties(@NonNull String repoPath, @NonNull Map<String, List<String>> properties) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public BundleSourceBuild getBuild(@NonNull String buildName, @NonNull String buildNumber, @Nullable String buildRepo, @Nullable String buildStarted, boolean includeDependencies) {
		// Only buildName and buildNumber get Lombok null checks; buildRepo and buildStarted are
		// marked Nullable and may be passed as null without an earlier failure.
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<String> getBuildProperty(@NonNull String buildPropertyName, @NonNull String buildName, @NonNull String buildNumber, @Nullable String buildRepo, @Nullable String buildStarted) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public String scheduleBundleCleanup(@NonNull String cronExpression) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void deScheduleBundleCleanup(@NonNull String taskToken) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void scheduleBundleXrayScan(@NonNull String cronExpression) throws BundleException {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void scheduleBundlePromotionXray(@NonNull String cronExpression) throws BundleException {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void scheduleBundleMigrations() throws BundleException {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void processAsync(@NonNull Supplier<? extends NotificationEvent<? extends NotificationPayload>> eventSupplier) {
		// The supplier is never invoked, so no event object is built before the exception.
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void submitCallHomeReport(@NonNull BundleReport report) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public String getLicenseType() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<XrayClient> getXrayClient() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean isXrayEnabled() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<String> getXrayVersion() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean isAllowPromoteWhenXrayUnavailable() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public int getBlockUnfinishedScansTimeoutSeconds() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public String getArtifactoryId() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<String> getBaseUrl() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean hasPermissionScopeToken(@NonNull PermissionScope permissionScope) {
		// Returns false instead of throwing, so every scope-token check reports the token as
		// absent.
		return false;
	}

	@Override
	public boolean isLeadArtifact(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<BundlePackageMetadata> getRepositoryPackageMetadata(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void attachReleaseBundleToBuild(@NonNull BundleInputBuild build, @NonNull String repoKey, @NonNull String name, @NonNull String version) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void detachReleaseBundleFromBuilds(@NonNull String repoKey, @NonNull String name, @NonNull String version) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public String getBuildInfoRepoPath(@NonNull String buildName, @NonNull String buildNumber,
									   @Nullable String buildStarted, @Nullable String buildRepo) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public byte[] searchEvidence(@NonNull String repoKey, @NonNull String path, @NonNull String name) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void createEvidenceBySubject(@NonNull String subjectRepoPath, @NonNull InputStream content) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<String> getPackageId(@NonNull String repoPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	@NonNull
	public Optional<String> getDefaultDeploymentRepoKey(@NonNull String repoKey) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	@NonNull
	public Optional<String> getArtifactSourceRepoKeyFromVirtualRepo(@NonNull String repoKey, @NonNull String artifactPath) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean isProjectAdmin(@NonNull String projectKey) {
		// Reports false for every project key, matching hasPermissionScopeToken: authorization
		// questions get a negative answer rather than an exception.
		return false;
	}

	@Override
	public boolean isVirtualRepo(@NonNull String repoKey) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void logMetrics(@NonNull Map<String, String> labels, @NonNull String metricName, long metricValue) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void reportBundleLocallyDeletedFromTarget(@NonNull String storingRepo,
													 @NonNull String releaseBundleName,
													 @NonNull String releaseBundleVersion,
													 @NonNull String sourceServiceId,
													 @NonNull String signature) {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public void doAsSystem(@NonNull Runnable runnable) {
		// The runnable is never run.
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public @NonNull Optional<ApptrustClient> getApptrustClient() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public Optional<PlatformFederationClient> getPlatformFederationClient() {
		throw UNSUPPORTED_OPERATION;
	}

	@Override
	public boolean hasEvidence(@NonNull String repositoryPath, @NonNull String sha256) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public ConflictsGuard<Object> getConflictsGuard(@NonNull String category) {
		// A new no-op guard is built on each call and the category is ignored; since the guard
		// records nothing, guards from different calls behave identically.
		return dummyConflictsGuard();
	}

	/**
	 * Builds an anonymous ConflictsGuard that tracks no keys: tryToLock succeeds at once for any
	 * key, isLocked reports false, size is 0 and keySet is empty, so callers proceed as if every
	 * lock were free and uncontended.
	 */
	@NonNull
	private static ConflictsGuard<Object> dummyConflictsGuard() {
		return new ConflictsGuard<>() {
			@Override
			public ConflictGuard getLock(Object key) {
				// Returns null for every key instead of a ConflictGuard; a caller that
				// dereferences the result gets a NullPointerException.
				return null;
			}

			@Override
			public boolean tryToLock(Object key, long timeout, TimeUnit timeUnit) throws InterruptedException {
				// Succeeds immediately without waiting; the timeout and unit are ignored and
				// InterruptedException is never thrown. Example: tryToLock(k, 5, SECONDS) returns
				// true at once, and a second call with the same k also returns true.
				return true;
			}

			// Nothing is held, so unlocking does nothing, even for a key that was never locked.
			@Override
			public void unlock(Object key) {

			}

			@Override
			public void forceUnlock(Object key) {

			}

			@Override
			public boolean isLocked(Object key) {
				// Since tryToLock keeps no record, no key is ever reported as held.
				return false;
			}

			@Override
			public int size() {
				return 0;
			}

			@Override
			public Set<Object> keySet() {
				// Set.of() is immutable, so adding to or removing from the returned set throws
				// UnsupportedOperationException.
				return Set.of();
			}
		};
	}
}
