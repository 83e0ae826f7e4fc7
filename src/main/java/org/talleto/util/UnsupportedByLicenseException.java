package org.talleto.util;

/**
 * The installed licence does not include the feature asked for.
 */
public class UnsupportedByLicenseException extends RuntimeException {

    public UnsupportedByLicenseException(String message) {
        super(message);
    }
}
