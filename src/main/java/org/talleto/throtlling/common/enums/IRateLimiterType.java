package org.talleto.throtlling.common.enums;

/**
 * Marker of a rate limiter kind: the query rate limiter types implement it, so settings and helpers can
 * name a limiter type without knowing which limiter family it belongs to.
 */
public interface IRateLimiterType {
}
