package org.talleto.addon.retention;

import java.util.Collection;
import java.util.Optional;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.authentication.AuthenticationToken;

/**
 * Artifact retention: archiving to a paired cold-storage instance and restoring from it. Holds the
 * pairing (namespace and master token) of this instance.
 */
public interface ArtifactRetentionAddon extends Addon {

    boolean isRetentionEnabled();

    /**
     * @return true when this instance runs as a cold-storage instance
     */
    boolean isColdInstanceV1orV2();

    /**
     * @throws org.talleto.util.UnsupportedByLicenseException when the licence does not include
     *                                                        retention
     */
    RetentionStats getArtifactRetentionStats();

    /**
     * Refreshes the master tokens of the pairing that are about to expire.
     */
    void refreshMasterToken();

    /**
     * @return the master tokens of the paired cold-storage instances (empty when not paired)
     */
    Collection<AuthenticationToken> getColdStoragePairAuthenticationTokens();

    /**
     * @return the namespace of the pairing, or null/empty when not paired
     */
    String getJfrogColdStorageArchivingNamespace();

    Optional<AuthenticationToken> getJfrogColdStorageAuthenticationToken(String baseUrl);

    void deleteJfrogColdStorageMasterToken(String baseUrl);

    /**
     * @return a new namespace for pairing this instance
     */
    String generateJFrogColdStorageNamespace();

    void updateMasterToken(String tokenId, String accessToken, String tokenType, Long expiresIn, String scope);

    void saveNamespaceAndMasterToken(String baseUrl, String exchangeUrl, String namespace, String tokenId,
            String accessToken, String tokenType, Long expiresIn, String scope);
}
