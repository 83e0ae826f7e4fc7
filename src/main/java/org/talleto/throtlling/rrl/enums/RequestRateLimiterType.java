package org.talleto.throtlling.rrl.enums;

import org.talleto.throtlling.common.enums.IRateLimiterType;

/**
 * The kind of an outgoing request that the per-type request rate limiter charges: requests of remote
 * container registry repositories to Docker Hub, GCR or Quay, and every other outgoing request.
 */
public enum RequestRateLimiterType implements IRateLimiterType {
    DOCKERHUB_REQUEST_REMOTE_REPO,
    GCR_REQUEST_REMOTE_REPO,
    QUAY_REQUEST_REMOTE_REPO,
    OTHER_REQUEST_OUT
}
