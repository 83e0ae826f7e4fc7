// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.bridge;

import com.jfrog.apptrust.client.ApptrustClient;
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
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.jfevent.event.NotificationEvent;
import org.jfrog.jfevent.model.payload.NotificationPayload;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.xray.client.XrayClient;

/**
 * What the bundle library asks of the server: repositories, files, properties, builds, permissions, scheduling, scans, evidence and metrics.
 */
public interface BundleArtifactoryConsumerBridge {

    String getServiceId();

    BundleArtifactoryVersion getRunningVersion();

    SysConfig getSysConfig();

    String getRouterUrl();

    JdbcHelper getJdbcHelper();

    DbType getDatabaseType();

    long getNextDatabaseId();

    AccessClient getAccessClient();

    BundleRepoConfig getRepositoryConfig(String repoKey);

    boolean repositoryExists(String repoKey);

    void createRepositories(Map<String, String> repositoryNameToTypeMap);

    boolean repositoryPathExists(String repoPath);

    boolean hasPermission(PermissionScopeResourceType type, String permission, String repoPath);

    void createBundleRepository(String repoKey);

    Set<BundleSourceItem> collectBundleSourceItemsByAql(String aql);

    Set<BundleSourceItem> collectBundleSourceItemsByFiles(Set<String> files);

    Set<BundleSourceItem> collectBundleSourceItemsByPackage(String packageName, String packageVersion, String packageType, String repository);

    void copyFile(String repoPathFrom, String repoPathTo);

    void copyFile(String repoPathFrom, String repoPathTo, boolean conditionalInsert);

    InputStream readFile(String repoPath);

    void storeFile(String repoPath, byte[] payload) throws BundleException;

    void deleteFile(String repoPath);

    void deleteFiles(Set<String> reposPaths, boolean pruneEmptyFolders) throws BundleException;

    void deleteFiles(Set<String> reposPaths);

    BundleFileInfo getFileInfo(String repoPath);

    List<BundleFileInfo> getChildFileInfos(String repoPath);

    long getFilesCount(String repoPath);

    Map<String, Collection<String>> getProperties(String repoPath);

    void addProperties(String repoPath, Map<String, List<String>> properties);

    BundleSourceBuild getBuild(String buildName, String buildNumber, String buildRepo, String buildStarted, boolean includeDependencies);

    Optional<String> getBuildProperty(String buildPropertyName, String buildName, String buildNumber, String buildRepo, String buildStarted);

    String scheduleBundleCleanup(String cronExpression);

    void deScheduleBundleCleanup(String taskToken);

    void scheduleBundleXrayScan(String cronExpression) throws BundleException;

    void scheduleBundlePromotionXray(String cronExpression) throws BundleException;

    void scheduleBundleMigrations() throws BundleException;

    void processAsync(Supplier<? extends NotificationEvent<? extends NotificationPayload>> eventSupplier);

    void submitCallHomeReport(BundleReport report);

    String getLicenseType();

    Optional<XrayClient> getXrayClient();

    boolean isXrayEnabled();

    Optional<String> getXrayVersion();

    boolean isAllowPromoteWhenXrayUnavailable();

    int getBlockUnfinishedScansTimeoutSeconds();

    String getArtifactoryId();

    Optional<String> getBaseUrl();

    boolean hasPermissionScopeToken(PermissionScope permissionScope);

    boolean isLeadArtifact(String repoPath);

    Optional<BundlePackageMetadata> getRepositoryPackageMetadata(String repoPath);

    void attachReleaseBundleToBuild(BundleInputBuild build, String repoKey, String name, String version);

    void detachReleaseBundleFromBuilds(String repoKey, String name, String version);

    String getBuildInfoRepoPath(String buildName, String buildNumber, String buildStarted, String buildRepo);

    byte[] searchEvidence(String repoKey, String path, String name);

    void createEvidenceBySubject(String subjectRepoPath, InputStream content);

    Optional<String> getPackageId(String repoPath);

    Optional<String> getDefaultDeploymentRepoKey(String repoKey);

    Optional<String> getArtifactSourceRepoKeyFromVirtualRepo(String repoKey, String artifactPath);

    boolean isProjectAdmin(String projectKey);

    boolean isVirtualRepo(String repoKey);

    void logMetrics(Map<String, String> labels, String metricName, long metricValue);

    void reportBundleLocallyDeletedFromTarget(String storingRepo, String releaseBundleName, String releaseBundleVersion, String sourceServiceId, String signature);

    void doAsSystem(Runnable runnable);

    Optional<ApptrustClient> getApptrustClient();

    Optional<PlatformFederationClient> getPlatformFederationClient();

    boolean hasEvidence(String repositoryPath, String sha256);

    ConflictsGuard<Object> getConflictsGuard(String category);
}
