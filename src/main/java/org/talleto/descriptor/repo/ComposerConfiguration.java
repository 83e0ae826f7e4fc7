package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The Composer settings of a remote repository.
 */
@Data
@NoArgsConstructor
public class ComposerConfiguration implements Descriptor {
    private String composerRegistryUrl;
}
