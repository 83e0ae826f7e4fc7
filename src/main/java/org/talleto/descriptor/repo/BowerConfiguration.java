package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The Bower settings of a remote repository.
 */
@Data
@NoArgsConstructor
public class BowerConfiguration implements Descriptor {
    private String bowerRegistryUrl;
}
