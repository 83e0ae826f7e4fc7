package org.talleto.request;

import java.io.IOException;

import lombok.Getter;

/**
 * A request to a remote repository's upstream failed: the upstream answered with an error status,
 * or could not be reached.
 */
@Getter
public class RemoteRequestException extends IOException {

    /**
     * The upstream's HTTP status, or -1 when it did not answer.
     */
    private final int remoteReturnCode;

    public RemoteRequestException(String message, int remoteReturnCode) {
        super(message);
        this.remoteReturnCode = remoteReturnCode;
    }
}
