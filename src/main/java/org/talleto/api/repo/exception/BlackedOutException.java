package org.talleto.api.repo.exception;

/**
 * The repository is blacked out and serves nothing.
 */
public class BlackedOutException extends RepoRejectException {

    public BlackedOutException(String message) {
        super(message);
    }
}
