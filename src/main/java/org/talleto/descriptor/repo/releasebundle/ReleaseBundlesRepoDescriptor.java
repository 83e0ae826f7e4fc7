package org.talleto.descriptor.repo.releasebundle;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.descriptor.repo.LocalRepoDescriptor;

/**
 * The descriptor of a release bundles repository: a local repository that holds release bundles.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReleaseBundlesRepoDescriptor extends LocalRepoDescriptor {
}
