package org.talleto.descriptor.repo;

import org.talleto.descriptor.Descriptor;

/**
 * The description of a live repository: its key, package type, layout and signing key.
 */
public interface RepoDescriptor extends Descriptor {

    String getKey();

    RepoType getType();

    String getDescription();

    String getNotes();

    String getIncludesPattern();

    String getExcludesPattern();

    RepoLayout getRepoLayout();

    /**
     * @return the key pair that signs the metadata of the repository, or null
     */
    KeyPairDescriptor getPrimaryKeyPairDescriptor();
}
