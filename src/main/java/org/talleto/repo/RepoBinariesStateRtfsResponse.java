package org.talleto.repo;

/**
 * Binaries state of a federated repository, as the federation service reports it.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class RepoBinariesStateRtfsResponse {
}
