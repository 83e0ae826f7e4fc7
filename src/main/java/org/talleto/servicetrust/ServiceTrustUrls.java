/*
 * Base, pairing and exchange URLs that token specs embed as extension data.
 */
package org.talleto.servicetrust;

public record ServiceTrustUrls(
        String base,
        String pairing,
        String exchange) {
}
