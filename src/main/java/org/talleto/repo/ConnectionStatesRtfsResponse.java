package org.talleto.repo;

/**
 * Connection states of a federation, as the federation service reports them.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class ConnectionStatesRtfsResponse {
}
