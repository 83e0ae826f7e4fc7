package org.talleto.api.repo.exception;

import lombok.Getter;

import org.apache.http.HttpStatus;

/**
 * A repository refused to serve or store a resource; the error code is the HTTP status the request ends with.
 */
@Getter
public class RepoRejectException extends Exception {

    private final int errorCode;

    public RepoRejectException(String message) {
        this(message, HttpStatus.SC_FORBIDDEN);
    }

    public RepoRejectException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
