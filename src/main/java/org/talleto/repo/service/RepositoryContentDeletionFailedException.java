/*
 * Unchecked status exception wrapping a status holder; its message is read from the holder each
 * time getMessage is called.
 */
package org.talleto.repo.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.talleto.api.common.BasicStatusHolder;

@AllArgsConstructor
@Getter
class RepositoryContentDeletionFailedException extends RuntimeException implements StatusException {

    private final transient BasicStatusHolder statusHolder;

    @Override
    public String getMessage() {
        return statusHolder.getStatusMsg();
    }
}
