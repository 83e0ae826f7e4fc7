package org.talleto.repo;

import lombok.Getter;

/**
 * Answer of the federation service to a full sync request.
 */
@Getter
public class FullSyncRtfsResponse {
    /**
     * The message of the federation service.
     */
    private final String message;

    public FullSyncRtfsResponse(String message) {
        this.message = message;
    }
}
