package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The Git index of a remote Cargo repository.
 */
@Data
@NoArgsConstructor
public class CargoGitConfiguration implements Descriptor {
    private String registryUrl;
}
