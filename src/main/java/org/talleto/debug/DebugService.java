package org.talleto.debug;

/**
 * Logger levels and thread dumps of the server, for troubleshooting.
 */
public interface DebugService {

    /**
     * @return the effective level of the logger of the given name
     */
    String getLogLevelFromClass(String className);
}
