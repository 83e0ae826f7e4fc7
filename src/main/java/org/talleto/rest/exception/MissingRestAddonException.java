package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

/**
 * The REST API asked for belongs to an add-on that this installation does not provide (HTTP 400).
 */
public class MissingRestAddonException extends RestException {

    public MissingRestAddonException() {
        super(HttpStatus.SC_BAD_REQUEST, "This REST API is not available: the add-on that provides it is not installed");
    }
}
