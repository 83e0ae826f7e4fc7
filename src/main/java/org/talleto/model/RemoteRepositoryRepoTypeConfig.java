package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.repo.ChecksumPolicyType;
import org.talleto.repo.remote.ContentSynchronisation;
import org.talleto.repo.remote.CustomHttpHeader;
import org.talleto.sensitive.Sensitive;

/**
 * Settings of a remote repository: upstream, credentials, network, caching and offline behaviour.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "password")
@NoArgsConstructor
public class RemoteRepositoryRepoTypeConfig extends RealRepoConfigType {
    private String url;
    private String username;
    @Sensitive
    private String password;
    private String localAddress;
    /**
     * Proxy key from the central config; null for the default proxy.
     */
    private String proxyRef;
    private boolean disableProxy;
    /**
     * Layout name (central config) of the upstream repository.
     */
    private String remoteRepoLayoutRef;
    private ChecksumPolicyType checksumPolicyType = ChecksumPolicyType.GEN_IF_ABSENT;
    private long assumedOfflinePeriodSecs = 300;
    private long retrievalCachePeriodSecs = 7200;
    private long missedRetrievalCachePeriodSecs = 1800;
    private long metadataRetrievalTimeoutSecs = 60;
    private int socketTimeoutMillis = 15000;
    private int unusedArtifactsCleanupPeriodHours;
    /**
     * Alias of the client TLS certificate used towards the upstream.
     */
    private String clientTlsCertificate;
    private ContentSynchronisation contentSynchronisation;
    private String queryParams;
    private String mismatchingMimeTypesOverrideList;
    private List<CustomHttpHeader> customHttpHeaders = new ArrayList<>();
    private boolean synchronizeProperties;
    private boolean shareConfiguration;
    private boolean storeArtifactsLocally = true;
    private boolean hardFail;
    private boolean offline;
    private boolean enableCookieManagement;
    private boolean allowAnyHostAuth;
    private boolean archiveBrowsingEnabled;
    private boolean blockMismatchingMimeTypes = true;
    private boolean bypassHeadRequests;
    private boolean disableUrlNormalization;
    private boolean listRemoteFolderItems = true;
    private boolean propagateQueryParams;
    private boolean enableTokenAuthentication;
    /**
     * Send the requesting user's name and e-mail upstream.
     */
    private boolean sendContext;
    private boolean passThrough;
    private boolean curated;
    private boolean retrieveSha256FromServer;
}
