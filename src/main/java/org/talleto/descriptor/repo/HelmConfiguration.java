package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The Helm settings of a remote repository.
 */
@Data
@NoArgsConstructor
public class HelmConfiguration implements Descriptor {
    private String chartsBaseUrl;
}
