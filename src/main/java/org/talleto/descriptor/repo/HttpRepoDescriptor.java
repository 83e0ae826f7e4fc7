/*
 * Holds the HTTP remote repository settings as a Lombok data bean with getters, setters and a
 * no-args constructor. Equality and hashCode also compare every inherited field, and toString
 * leaves out the password. The package-specific configuration objects start as null, while the
 * timing, checksum and several boolean fields start with the defaults below.
 */
package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.repo.ChecksumPolicyType;
import org.talleto.repo.remote.ContentSynchronisation;

/**
 * The descriptor of a remote repository reached over HTTP.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "password")
public class HttpRepoDescriptor extends RemoteRepoDescriptor {
    private boolean fetchJarsEagerly;
    private boolean fetchSourcesEagerly;
    private boolean rejectInvalidJars;
    private String p2OriginalUrl;
    private CargoGitConfiguration git;
    private BowerConfiguration bower;
    private CocoaPodsConfiguration cocoaPods;
    private ComposerConfiguration composer;
    private String dockerProjectId;
    private HelmConfiguration helm;
    private NugetConfiguration nuget;
    private PypiConfiguration pypi;
    private TerraformConfiguration terraform;
    private String hexRepositoryUrl;
    private String hexPublicKey;
    private ExternalDependenciesConfig externalDependencies;
    private String username;
    private String password;
    private String localAddress;
    private RepoLayout remoteRepoLayout;
    private ProxyDescriptor proxy;
    private boolean disableProxy;
    /**
     * This is the policy a new descriptor has until a setter replaces it.
     */
    private ChecksumPolicyType checksumPolicyType = ChecksumPolicyType.GEN_IF_ABSENT;
    /**
     * The value is in seconds, so 300 is 5 minutes.
     */
    private long assumedOfflinePeriodSecs = 300;
    /**
     * 7200 seconds is 2 hours.
     */
    private long retrievalCachePeriodSecs = 7200;
    /**
     * 1800 seconds is 30 minutes.
     */
    private long missedRetrievalCachePeriodSecs = 1800;
    private long metadataRetrievalTimeoutSecs = 60;
    /**
     * This one is in milliseconds, unlike the second-based periods above, so 15000 is 15 seconds.
     */
    private int socketTimeoutMillis = 15000;
    private int unusedArtifactsCleanupPeriodHours;
    private String clientTlsCertificate;
    private ContentSynchronisation contentSynchronisation;
    private String queryParams;
    private String mismatchingMimeTypesOverrideList;
    private boolean synchronizeProperties;
    private boolean shareConfiguration;
    /**
     * Unlike most flags here this starts true, as do blockMismatchingMimeTypes and
     * listRemoteFolderItems.
     */
    private boolean storeArtifactsLocally = true;
    private boolean hardFail;
    private boolean enableCookieManagement;
    private boolean allowAnyHostAuth;
    private boolean archiveBrowsingEnabled;
    private boolean blockMismatchingMimeTypes = true;
    private boolean bypassHeadRequests;
    private boolean disableUrlNormalization;
    private boolean listRemoteFolderItems = true;
    private boolean offline;
    private boolean propagateQueryParams;
    private boolean enableTokenAuthentication;
}
