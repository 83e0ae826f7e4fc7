package org.talleto.repo.service;

import lombok.Getter;

import org.talleto.api.common.RepoRemovalStatusHolder;

/**
 * Refusal or failure of one repository removal; the message is the status holder's status message.
 */
@Getter
public class RepositoryRemovalFailedException extends RuntimeException implements StatusException {

    /**
     * Transient keeps the exception serializable; the holder is lost after deserialization.
     */
    private final transient RepoRemovalStatusHolder statusHolder;

    public RepositoryRemovalFailedException(RepoRemovalStatusHolder statusHolder) {
        this.statusHolder = statusHolder;
    }

    @Override
    public String getMessage() {
        return statusHolder != null ? statusHolder.getStatusMsg() : null;
    }
}
