/*
 * Unchecked exception that carries only a message, with no cause or extra fields.
 */
package org.talleto.storage.jobs.migration;

public class EndlessLoopPreventionException extends RuntimeException {

    public EndlessLoopPreventionException(String message) {
        super(message);
    }

}
