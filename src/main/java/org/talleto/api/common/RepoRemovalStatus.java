package org.talleto.api.common;

import lombok.Getter;

import org.apache.http.HttpStatus;

/**
 * Why a repository was not removed: the reason text (formatted with the given parameters, the first
 * one being the repository key where it has a place) and the HTTP status reported for it.
 */
@Getter
public enum RepoRemovalStatus {
    REPO_NOT_FOUND("Repository '%s' does not exist", HttpStatus.SC_NOT_FOUND),
    REPO_DELETION_IN_PROGRESS("Repository '%s' is already being deleted", HttpStatus.SC_CONFLICT),
    REPO_IMPORT_IN_PROGRESS("Cannot delete repository '%s' while a repositories import is in progress",
            HttpStatus.SC_CONFLICT),
    INVALID_REPO_KEY("Invalid repository key: this repository cannot be deleted", HttpStatus.SC_BAD_REQUEST);

    private final String reasonFormat;
    private final int statusCode;

    RepoRemovalStatus(String reasonFormat, int statusCode) {
        this.reasonFormat = reasonFormat;
        this.statusCode = statusCode;
    }

    public String getReason(Object... params) {
        return String.format(reasonFormat, params);
    }
}
