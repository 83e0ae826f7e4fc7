package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;
import org.talleto.repo.vcs.VcsGitProvider;

/**
 * The Git hosting of a VCS remote repository: its provider and, for a custom provider, the
 * download URL pattern.
 */
@Data
@NoArgsConstructor
public class VcsGitConfiguration implements Descriptor {
    private VcsGitProvider provider;
    private String downloadUrl;
}
