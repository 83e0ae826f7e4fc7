package org.talleto.repo;

/**
 * Federation states of a list of repositories, as the federation service reports them.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class StateListRtfsResponse {
}
