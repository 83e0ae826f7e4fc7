package org.talleto.sapi.common;

/**
 * A unit of work (transaction scope) handed to collectors that read or write storage.
 */
public interface ArtifactorySession {
}
