package org.talleto.addon.retention;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.talleto.descriptor.authentication.AuthenticationToken;
import org.talleto.util.UnsupportedByLicenseException;
import org.springframework.stereotype.Component;

/**
 * Artifact retention with cold storage is a licensed module that is not installed: retention is off, this is
 * no cold instance and it is paired with none; whatever would archive or pair is refused by the licence.
 */
@Component
public class ArtifactRetentionAddonImpl implements ArtifactRetentionAddon {

    @Override
    public boolean isRetentionEnabled() {
        return false;
    }

    @Override
    public boolean isColdInstanceV1orV2() {
        return false;
    }

    @Override
    public RetentionStats getArtifactRetentionStats() {
        throw refused();
    }

    @Override
    public void refreshMasterToken() {
        // not paired: no master token to refresh
    }

    @Override
    public Collection<AuthenticationToken> getColdStoragePairAuthenticationTokens() {
        return List.of();
    }

    @Override
    public String getJfrogColdStorageArchivingNamespace() {
        return null;
    }

    @Override
    public Optional<AuthenticationToken> getJfrogColdStorageAuthenticationToken(String baseUrl) {
        return Optional.empty();
    }

    @Override
    public void deleteJfrogColdStorageMasterToken(String baseUrl) {
        // not paired: no master token stored
    }

    @Override
    public String generateJFrogColdStorageNamespace() {
        throw refused();
    }

    @Override
    public void updateMasterToken(String tokenId, String accessToken, String tokenType, Long expiresIn, String scope) {
        throw refused();
    }

    @Override
    public void saveNamespaceAndMasterToken(String baseUrl, String exchangeUrl, String namespace, String tokenId,
            String accessToken, String tokenType, Long expiresIn, String scope) {
        throw refused();
    }

    private static UnsupportedByLicenseException refused() {
        return new UnsupportedByLicenseException("Artifact retention requires the COLD_STORAGE entitlement, " +
                "which the installed licence does not grant");
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
