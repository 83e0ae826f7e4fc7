/*
 * Pairs a remote repository's VCS type, Git unless set, with its Git hosting settings, which stay
 * null until assigned.
 */
package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;
import org.talleto.descriptor.repo.vcs.VcsType;

/**
 * The VCS settings of a remote repository.
 */
@Data
@NoArgsConstructor
public class VcsConfiguration implements Descriptor {
    private VcsType type = VcsType.GIT;
    private VcsGitConfiguration git;
}
