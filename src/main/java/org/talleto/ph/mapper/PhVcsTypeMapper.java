/*
 * Converts a VcsType to a PhVcsType by passing its string value to PhVcsType.fromString.
 */
package org.talleto.ph.mapper;

import com.jfrog.ph.acl.vcs.configuration.PhVcsType;

import org.talleto.descriptor.repo.vcs.VcsType;

public class PhVcsTypeMapper {
    public PhVcsType from(VcsType vcsType) {
        return PhVcsType.fromString(vcsType.getVal());
    }
}
