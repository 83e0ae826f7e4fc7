package org.talleto.federation;

/**
 * Events status of the federated mirrors at a remote URL.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class FederatedMirrorEventsStatusInfo {
}
