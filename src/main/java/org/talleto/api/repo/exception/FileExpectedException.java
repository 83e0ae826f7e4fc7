package org.talleto.api.repo.exception;

/**
 * A file was asked for, but the path holds a folder.
 */
public class FileExpectedException extends RuntimeException {

    public FileExpectedException(String message) {
        super(message);
    }
}
