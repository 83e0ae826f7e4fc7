package org.talleto.repo;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repository to reload because a central config item it refers to changed, with the kinds of
 * referenced items that changed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReferencedConfigChange {

    public enum ConfigTrigger {
        REFERENCED_KEYPAIR_CHANGE,
        REFERENCED_LAYOUT_CHANGE,
        REFERENCED_PROPERTY_SET_CHANGE,
        REFERENCED_PROXY_CHANGE,
        REFERENCED_URL_BASE_CHANGE
    }

    private String repoKey;
    private Set<ConfigTrigger> configTriggers;
}
