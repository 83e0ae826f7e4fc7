/*
 * Lists every reason readiness can fail, each with an HTTP status code, a message and an exception
 * instance. Conditions of the server itself use 500 with InternalServerErrorException, while the
 * Access and storage services use 503 with ServiceUnavailableException.
 */
package org.talleto.probes.model;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.ServiceUnavailableException;

import lombok.Getter;

@Getter
enum ReadinessStatusEnum {
    NOT_RUNNING(500, "Artifactory is not running", new InternalServerErrorException()),
    OFFLINE(500, "Artifactory is in offline mode", new InternalServerErrorException()),
    CANNOT_WRITE(500, "Artifactory cannot write to disk", new InternalServerErrorException()),
    DB_NOT_HEALTHY(500, "The internal DB service is not ready", new InternalServerErrorException()),
    TOMCAT_NOT_READY(500, "Tomcat server is not ready", new InternalServerErrorException()),
    ACCESS_SERVICE_NOT_READY(503, "The Access service is not ready", new ServiceUnavailableException()),
    STORAGE_SERVICE_NOT_READY(503, "The storage service is not ready", new ServiceUnavailableException());
    static final String READINESS_SUCCESS_MESSAGE = "All readiness checks passed successfully";

    private final int statusCode;
    private final String message;
    /**
     * Each constant's exception is created once when the enum loads and is shared by every report
     * of that condition; the ServerErrorException type admits both the 500 and 503 kinds.
     */
    private final ServerErrorException exception;


    ReadinessStatusEnum(int statusCode, String message, ServerErrorException exception) {
        this.statusCode = statusCode;
        this.message = message;
        this.exception = exception;
    }
}
