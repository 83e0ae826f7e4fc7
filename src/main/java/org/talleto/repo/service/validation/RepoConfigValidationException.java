/*
 * Unchecked exception carrying a repository configuration validation message.
 */
package org.talleto.repo.service.validation;

public class RepoConfigValidationException extends RuntimeException {

    public RepoConfigValidationException(String message) {
        super(message);
    }
}
