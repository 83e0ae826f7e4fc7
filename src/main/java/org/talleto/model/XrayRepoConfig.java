package org.talleto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Xray indexing of a repository.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XrayRepoConfig {
    private boolean enabled;
    /**
     * Days xray keeps the data of the repository.
     */
    private int dataTtl;
    /**
     * What downloads do while xray is not available (for example "Block" or "Allow").
     */
    private String xrayNotAvailableMode;

    public void xrayNotAvailableModeFromString(String mode) {
        this.xrayNotAvailableMode = mode;
    }
}
