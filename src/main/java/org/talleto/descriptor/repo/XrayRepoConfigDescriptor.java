package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The xray settings of a repository: indexing, data time to live and the mode when xray is down.
 */
@Data
@NoArgsConstructor
public class XrayRepoConfigDescriptor implements Descriptor {
    private boolean enabled;
    private int dataTtl;
    private String xrayNotAvailableMode;
}
