/*
 * Thrown by ApplicationServiceImpl.notifyPackageCreated for every other notify failure, with the
 * original exception kept as its cause.
 */
package org.talleto.application.exception;

public class NotifyPackageCreatedException extends ApplicationServiceException {

    public NotifyPackageCreatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotifyPackageCreatedException(String message) {
        super(message);
    }
}
