/*
 * Maps each artifact-deletion failure to a status code and a message template. getReason adds a
 * fixed prefix and fills the template's %s placeholders in order. For example,
 * ITEM_NOT_FOUND.getReason("a/b") gives "Artifact deletion error: Item a/b does not exist".
 */
package org.talleto.repo.service;

import java.net.HttpURLConnection;

import jakarta.annotation.Nonnull;

import lombok.Getter;

/**
 * To use for identifying delete failure reason and provide appropriate http status code and message
 */
public enum ArtifactDeleteFailStatus {
    /**
     * The arguments go in as user first, then path; REQUIRES_DELETE_PERMISSION expects them the
     * other way round.
     */
    REQUIRES_ADMIN_PERMISSION(HttpURLConnection.HTTP_FORBIDDEN, "No permissions to delete content of repository. This requires admin privileges. " +
            "User: '%s', path: '%s'"),
    REQUIRES_DELETE_PERMISSION(HttpURLConnection.HTTP_FORBIDDEN, "Not enough permissions to delete/overwrite all artifacts under '%s' (user: '%s' needs DELETE permission)."),
    REPOSITORY_NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND, "Could not find storing repository by key: '%s'"),
    ARTIFACT_NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND, "Could not locate artifact. Path: '%s'"),
    ITEM_NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND, "Item %s does not exist"),
    /**
     * -1 is not an HTTP status, so callers cannot pass this code on as a response status
     * unchanged.
     */
    CANCELED_BY_PLUGIN(-1, "Undeploy was canceled by user plugin");

    private static final String ARTIFACT_DELETION_ERROR_PREFIX = "Artifact deletion error: ";

    @Getter
    private final int statusCode;
    private final String reason;

    ArtifactDeleteFailStatus(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    /**
     * Follows String.format rules: extra params are ignored, and too few for the %s placeholders
     * throw MissingFormatArgumentException.
     */
    public String getReason(Object... params) {
        return getReason().formatted(params);
    }

    @Nonnull
    private String getReason() {
        return ARTIFACT_DELETION_ERROR_PREFIX + reason;
    }

}
