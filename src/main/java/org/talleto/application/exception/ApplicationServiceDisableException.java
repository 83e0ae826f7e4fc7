/*
 * Thrown by ApplicationServiceImpl.notifyPackageCreated when the service reports itself not
 * enabled.
 */
package org.talleto.application.exception;

public class ApplicationServiceDisableException extends ApplicationServiceException {

    public ApplicationServiceDisableException(String message) {
        super(message);
    }
}
