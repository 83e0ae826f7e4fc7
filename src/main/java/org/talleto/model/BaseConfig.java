package org.talleto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings every repository has.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseConfig {
    private String description;
    private String notes;
    private String repoLayoutRef;
    private String includesPattern = "**/*";
    private String excludesPattern;
    /**
     * Members and state of the federation the repository belongs to; null when it belongs to none.
     */
    private FederationConfig federationConfig;

    /**
     * @return true when the repository belongs to a federation
     */
    public boolean isFederated() {
        return federationConfig != null;
    }
}
