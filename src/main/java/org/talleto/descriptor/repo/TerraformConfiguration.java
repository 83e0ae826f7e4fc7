package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The Terraform settings of a remote repository: the providers and registry URLs.
 */
@Data
@NoArgsConstructor
public class TerraformConfiguration implements Descriptor {
    private String terraformProvidersUrl;
    private String terraformRegistryUrl;
}
