/*
 * Holds one federation member's remote key and URL as an immutable value.
 */
package org.talleto.federation.model;

public record RemoteState(String remoteKey, String remoteUrl) {
}
