/*
 * Holds a federation's member list and the time that list last changed; Jackson binds the fields
 * directly, ignoring getters, setters and unknown JSON properties.
 */
package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.repo.federated.FederatedMember;

/**
 * The federation of a repository: its members and the time their list last changed.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FederationConfig {
    /**
     * Starts as an empty list rather than null, so callers can read or add members without a null
     * check.
     */
    private List<FederatedMember> members = new ArrayList<>();
    private Long modificationDate;
}
