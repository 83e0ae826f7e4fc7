package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The Cargo settings of a virtual repository.
 */
@Data
@NoArgsConstructor
public class CargoConfiguration implements Descriptor {
    private boolean cargoAnonymousAccess;
}
