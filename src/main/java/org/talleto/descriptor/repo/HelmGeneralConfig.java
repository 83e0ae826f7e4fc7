package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * Helm settings for all repositories; new Helm local and federated repositories take them as
 * enforced layout fields.
 */
@Data
@NoArgsConstructor
public class HelmGeneralConfig implements Descriptor {
    private boolean forceMetadataNameVersion;
    private boolean forceNonDuplicateChart;
}
