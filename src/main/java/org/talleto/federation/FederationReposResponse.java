package org.talleto.federation;

/**
 * The repositories that a remote server offers for federation.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class FederationReposResponse {
}
