package org.talleto.federation;

/**
 * Federation status of a repository and its members.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class FederatedRepoStatusInfo {
}
