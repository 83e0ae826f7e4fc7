/*
 * Holds the mutable state for one config change event: repositories to update by key, reload
 * triggers for each repository key, and the changes each descriptor handler parsed. Lombok
 * generates accessors and a constructor taking the final event. descriptorChanges stays null until
 * it is set.
 */
package org.talleto.repo.confighandler;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.talleto.model.RepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;

@Data
public class ConfigChangeEventContext {

    @NotNull
    private final SystemConfigChangeEvent event;
    private Map<String, RepoConfig> reposToUpdate = new HashMap<>();
    private Map<String, Set<ReferencedConfigChange.ConfigTrigger>> reposToReload = new HashMap<>();
    private Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> descriptorChanges;

}
