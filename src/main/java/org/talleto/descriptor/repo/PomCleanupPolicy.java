package org.talleto.descriptor.repo;

/**
 * What a virtual Maven repository removes from the repository references of the POMs it serves.
 */
public enum PomCleanupPolicy {
    discard_active_reference, discard_any_reference, nothing
}
