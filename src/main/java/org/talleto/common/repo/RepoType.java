package org.talleto.common.repo;

/**
 * The kind of repository a package handler works on.
 */
public enum RepoType {
    LOCAL,
    REMOTE,
    VIRTUAL;

    public boolean isLocal() {
        return this == LOCAL;
    }

    public boolean isRemote() {
        return this == REMOTE;
    }
}
