package org.talleto.api.repo.exception;

/**
 * A repository refused to serve or store a resource.
 */
public class RepoRejectException extends Exception {

    public RepoRejectException(String message) {
        super(message);
    }
}
