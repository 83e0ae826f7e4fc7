package org.talleto.security;

/**
 * The multi-factor sign-in state of a user.
 */
public enum UserMFAStatus {
    NONE,
    PENDING,
    ENROLLED
}
