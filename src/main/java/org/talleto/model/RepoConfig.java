package org.talleto.model;

import java.util.HashMap;
import java.util.Map;

import jakarta.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

/**
 * The stored configuration of one repository. It is kept as a JSON blob: the fields below, the
 * repository kind in "type" (local, remote, virtual, federated, releaseBundle) and the sections of
 * the concrete kind. Fields alone are (de)serialized, so helper getters never reach the JSON.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = LocalRepoConfig.class, name = "local"),
        @JsonSubTypes.Type(value = RemoteRepoConfig.class, name = "remote"),
        @JsonSubTypes.Type(value = VirtualRepoConfig.class, name = "virtual"),
        @JsonSubTypes.Type(value = FederatedRepoConfig.class, name = "federated"),
        @JsonSubTypes.Type(value = ReleaseBundleRepoConfig.class, name = "releaseBundle"),
        @JsonSubTypes.Type(value = LocalCacheRepoConfig.class, name = "cache")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class RepoConfig {

    private String key;
    private RepoType packageType;
    private BaseConfig baseConfig = new BaseConfig();
    /**
     * Package-type specific settings, all values as strings.
     */
    private Map<String, String> packageTypeConfig = new HashMap<>();
    private SecurityConfig securityConfig = new SecurityConfig();
    /**
     * Creation time (epoch millis).
     */
    private long creation;
    /**
     * Time of the last stored change (epoch millis).
     */
    private long modification;

    /**
     * @return the repository kind
     */
    public abstract RepoDetailsType getRepoType();

    /**
     * @return the settings of the concrete repository kind
     */
    public abstract Object getRepoTypeConfig();

    /**
     * @return true for the cache of a remote repository
     */
    public boolean isCache() {
        return false;
    }

    /**
     * @return true for repositories that hold content (local, remote, federated, release bundle)
     */
    public boolean isReal() {
        return false;
    }

    /**
     * @return true for a federated repository, or any repository whose base config marks it as a
     * federation member
     */
    public boolean isFederated() {
        return getRepoType() == RepoDetailsType.FEDERATED || (baseConfig != null && baseConfig.isFederated());
    }

    /**
     * @return the upstream URL of a remote repository, null for other kinds
     */
    @Nullable
    public String getUrl() {
        return null;
    }
}
