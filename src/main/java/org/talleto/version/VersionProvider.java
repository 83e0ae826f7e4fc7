package org.talleto.version;

/**
 * Tells the version of the running server.
 */
public interface VersionProvider {

    /**
     * The version this server runs, or null while it is not known yet.
     */
    CompoundVersionDetails getRunningServiceVersion();
}
