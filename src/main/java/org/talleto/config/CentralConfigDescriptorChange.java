/*
 * Lombok data holder that describes one central configuration change: the descriptor before and
 * after, the repository configurations to update, and flags for saving and for bootstrap, init or
 * upgrade flows.
 */
package org.talleto.config;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.model.RepoConfig;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CentralConfigDescriptorChange {
    private MutableCentralConfigDescriptor oldCentralConfigDescriptor;
    private MutableCentralConfigDescriptor newCentralConfigDescriptor;
    private Set<RepoConfig> repoConfigsToUpdate;
    private boolean saveDescriptor;
    private boolean bootstrapInitOrUpgradeFlowFlag;

}
