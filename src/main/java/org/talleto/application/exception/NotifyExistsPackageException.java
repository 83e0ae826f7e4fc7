/*
 * Thrown by ApplicationServiceImpl.notifyPackageCreated when the notify call fails with a message
 * containing "already exists"; that failure is kept as the cause.
 */
package org.talleto.application.exception;

public class NotifyExistsPackageException extends ApplicationServiceException {

    public NotifyExistsPackageException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotifyExistsPackageException(String message) {
        super(message);
    }
}
