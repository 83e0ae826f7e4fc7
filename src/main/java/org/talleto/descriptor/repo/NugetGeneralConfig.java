package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * NuGet settings for all repositories: whether versions are normalized everywhere.
 */
@Data
@NoArgsConstructor
public class NugetGeneralConfig implements Descriptor {
    private boolean enableGlobalNormalization;
}
