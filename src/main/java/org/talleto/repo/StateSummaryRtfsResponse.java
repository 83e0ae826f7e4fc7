package org.talleto.repo;

/**
 * Summary of the federation states, as the federation service reports it.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class StateSummaryRtfsResponse {
}
