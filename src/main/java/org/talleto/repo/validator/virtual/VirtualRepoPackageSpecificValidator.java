/*
 * Contract for per-package-type checks on virtual repository configs: validate rejects by throwing
 * InvalidOperationException, and getRepoType names the type handled.
 */
package org.talleto.repo.validator.virtual;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.InvalidOperationException;
import org.talleto.model.VirtualRepoConfig;

public interface VirtualRepoPackageSpecificValidator {

    void validate(VirtualRepoConfig virtualRepoConfig) throws InvalidOperationException;

    RepoType getRepoType();

}
