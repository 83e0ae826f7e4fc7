package org.talleto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Signing keys, signed URL and xray settings of a repository.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SecurityConfig {
    /**
     * Key pair names from the central config.
     */
    private String primaryKeyPairRef;
    private String secondaryKeyPairRef;
    /**
     * Key pair of a virtual repository (signing of generated metadata).
     */
    private String keyPair;
    private boolean hideUnauthorizedResources;
    /**
     * Signed URL time to live (seconds).
     */
    private int signedUrlTtl;
    private XrayRepoConfig xrayConfig;

    /**
     * @return true when xray indexes the repository
     */
    public boolean isXrayIndex() {
        return xrayConfig != null && xrayConfig.isEnabled();
    }

    public int getXrayDataTtl() {
        return xrayConfig == null ? 0 : xrayConfig.getDataTtl();
    }

    public String getXrayNotAvailableMode() {
        return xrayConfig == null ? null : xrayConfig.getXrayNotAvailableMode();
    }
}
