package org.talleto.storage.jobs.migration.buildinfo;

/**
 * A fatal exception occurred while calculating build info.
 */
public class BuildInfoCalculationFatalException extends Exception {

    /**
     * The only constructor, so every instance carries a message and cause.
     */
    public BuildInfoCalculationFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
