package org.talleto.schedule;

/**
 * The user a job runs as: the system user, or the user who started it (manual runs).
 */
public enum TaskUser {
    SYSTEM,
    CURRENT
}
