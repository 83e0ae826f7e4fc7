package org.talleto.api.repo.exception;

/**
 * The request breaks the repository's snapshot/release handling policy.
 */
public class SnapshotPolicyException extends RepoRejectException {

    public SnapshotPolicyException(String message) {
        super(message);
    }
}
