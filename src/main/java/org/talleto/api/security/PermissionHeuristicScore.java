package org.talleto.api.security;

/**
 * How much of a repository a user may read, from least to most. The order of the constants is the
 * order of the scores.
 */
public enum PermissionHeuristicScore {
    readNotAllowed,
    readWithExclusion,
    readAll,
    admin
}
